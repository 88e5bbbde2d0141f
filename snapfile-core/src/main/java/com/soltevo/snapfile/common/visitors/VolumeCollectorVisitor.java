/*
 * Gathers the Volumes met during a visitor walk into a set. The static helpers make a new HashSet,
 * run one collector over the given visitable or collection, and return that set.
 */
package com.soltevo.snapfile.common.visitors;

import com.soltevo.snapfile.model.NoOpVisitor;
import com.soltevo.snapfile.model.Visitable;
import com.soltevo.snapfile.model.Visitor;
import com.soltevo.snapfile.model.Volume;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Visitor for collecting volumes.
 *
 */
public class VolumeCollectorVisitor extends NoOpVisitor implements Visitor {
    /**
     * This is the set passed in by the caller. It is filled in place, and Volumes that compare
     * equal are kept once.
     */
    private Set<Volume> volumes;

    public VolumeCollectorVisitor(Set<Volume> volumes) {
        this.volumes = volumes;
    }

    @Override public boolean visitVolume(Volume volume) {
        this.volumes.add(volume);
        return false;
    }

    public static Set<Volume> volumesFor(Visitable visitable) {
        // A new set is made on each call, so results never carry over between calls.
        Set<Volume> volumes = new HashSet<Volume>();
        VolumeCollectorVisitor volumeCollectorVisitor = new VolumeCollectorVisitor(volumes);
        volumeCollectorVisitor.visit(visitable);
        return volumes;
    }

    public static Set<Volume> volumesFor(Collection<? extends Visitable> visitables) {
        Set<Volume> volumes = new HashSet<Volume>();
        // The collection overload shares the set across all its members. A Volume reached from
        // several visitables therefore appears only once.
        VolumeCollectorVisitor volumeCollectorVisitor = new VolumeCollectorVisitor(volumes);
        volumeCollectorVisitor.visit(visitables);
        return volumes;
    }
}
