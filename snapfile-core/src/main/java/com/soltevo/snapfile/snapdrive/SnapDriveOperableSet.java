/*
 * A Set of SnapDrive operables that passes each Set operation to a backing set and adds volume
 * queries. getVolumes gathers the volumes of all elements through VolumeCollectorVisitor, and
 * spansVolumes tells whether more than one distinct volume results. subsetForVolume selects the
 * elements that touch one given volume. Equality and hash code are those of the backing set, so an
 * instance equals any Set with the same elements.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.snapfile.common.visitors.VolumeCollectorVisitor;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.Volume;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SnapDriveOperableSet<T extends SnapDriveOperable> implements Set<T> {
    private Set<T> snapDriveOperables;

    public SnapDriveOperableSet() {
        this.snapDriveOperables = new HashSet<T>();
    }

    /**
     * Wraps the given set without copying it, so later changes through either reference are seen
     * by both.
     */
    public SnapDriveOperableSet(final Set<T> snapDriveOperables) {
        this.snapDriveOperables = snapDriveOperables;
    }

    public SnapDriveOperableSet(final SnapDriveOperableSet<T> otherSnapDriveOperableSet) {
        // Copies the other set's elements into a new HashSet, so the two are independent
        // afterwards.
        this.snapDriveOperables = new HashSet<T>(otherSnapDriveOperableSet.snapDriveOperables);
    }

    public static <T extends SnapDriveOperable> SnapDriveOperableSet<T> unmodifiableSet(final Set<T> snapDriveOperables) {
        // Copies first, then wraps read-only: every mutator on the result throws
        // UnsupportedOperationException, and later changes to the argument are not reflected.
        return new SnapDriveOperableSet<T>(Collections.unmodifiableSet(new HashSet<T>(snapDriveOperables)));
    }

    public Set<Volume> getVolumes() {
        final Set<Volume> volumes = new HashSet<Volume>();

        for (final T snapDriveOperable : this) {
            // Each visitor is given the same volumes set, which is the set this method returns.
            final VolumeCollectorVisitor volumeCollectorVisitor = new VolumeCollectorVisitor(volumes);

            snapDriveOperable.accept(volumeCollectorVisitor);
        }

        return volumes;
    }

    public boolean spansVolumes() {
        // An empty set gives false; elements spread over two distinct volumes give true.
        return getVolumes().size() > 1;
    }

    public SnapDriveOperableSet<T> subsetForVolume(final Volume volume) {
        // The subset is a new, modifiable set even when this one is read-only; an element on
        // several volumes appears in the subset for each of them.
        final SnapDriveOperableSet<T> subset = new SnapDriveOperableSet<T>();

        for (final T snapDriveOperable : this) {
            if (VolumeCollectorVisitor.volumesFor(snapDriveOperable).contains(volume)) {
                subset.add(snapDriveOperable);
            }
        }

        return subset;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof SnapDriveOperableSet<?>) {
            return this.snapDriveOperables.equals(((SnapDriveOperableSet<?>) obj).snapDriveOperables);
        } else if (obj instanceof Set<?>) {
            return this.snapDriveOperables.equals(obj);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return this.snapDriveOperables.toString();
    }

    @Override
    public int hashCode() {
        return this.snapDriveOperables.hashCode();
    }

    @Override
    public boolean add(final T o) {
        return this.snapDriveOperables.add(o);
    }

    @Override
    public boolean addAll(final Collection<? extends T> c) {
        return this.snapDriveOperables.addAll(c);
    }

    @Override
    public void clear() {
        this.snapDriveOperables.clear();
    }

    @Override
    public boolean contains(final Object o) {
        return this.snapDriveOperables.contains(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return this.snapDriveOperables.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return this.snapDriveOperables.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return this.snapDriveOperables.iterator();
    }

    @Override
    public boolean remove(final Object o) {
        return this.snapDriveOperables.remove(o);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return this.snapDriveOperables.removeAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return this.snapDriveOperables.retainAll(c);
    }

    @Override
    public int size() {
        return this.snapDriveOperables.size();
    }

    @Override
    public Object[] toArray() {
        return this.snapDriveOperables.toArray();
    }

    @Override
    public <S> S[] toArray(final S[] a) {
        return this.snapDriveOperables.toArray(a);
    }
}
