package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * An abstract superclass for terminal type connection steps used when connecting a {@link StorageComponent} (or
 * components) of generic type <code>T</code> to the
 * snapshots represented by a {@link TakenSnapshotBucket}.
 * <p>
 * Tasks a connect step needs to accomplish:
 * <ol>
 * <li>Create a node for this step
 * <li>Return the list of steps upon which this step is dependent. For a
 * terminal step, this always returns an empty set.
 * <li>Return the {@link TakenSnapshotBucket} that this step connects to.
 * </ol>
 * Tasks a connect step needs to accomplish upon execution:
 * <ol>
 * <li>Take the step specific action.
 * <li>Return the list of connected {@link StorageComponent}s
 * </ol>
 */
abstract class AbstractTerminalConnectionStep<T extends StorageComponent, U extends AbstractTerminalConnectionStep>
 extends AbstractConnectionStep<T, U> {
    /**
     * Returned as is by getSnapshotBucket(). No null check is made here, and ConnectionStep allows
     * the bucket to be null.
     */
    private final TakenSnapshotBucket snapshotBucket;

    AbstractTerminalConnectionStep(T source, TakenSnapshotBucket snapshotBucket) {
        super(source);
        this.snapshotBucket = snapshotBucket;
    }

    AbstractTerminalConnectionStep(Set<T> sources, TakenSnapshotBucket snapshotBucket) {
        super(sources);
        this.snapshotBucket = snapshotBucket;
    }

    /**
     * Retrieves a set of steps that are upstream of this step.
     * <p>
     * For a terminal step this will always return an empty set.
     * <p>
     * A derivative of this method ({@link ChainingConnectionStep#getDiskwardSteps()}) will be used for chaining
     * steps.
     * 
     * @return {@link Collections#emptySet()} for non-chaining step
     */
    public Set<ConnectionStep> getUntypedDiskwardSteps() {
        // A terminal step has no upstream steps. The shared immutable empty set means callers must
        // not add to the result.
        return Collections.emptySet();
    }

    @Override
    public TakenSnapshotBucket getSnapshotBucket() {
        return snapshotBucket;
    }

    /**
     * {@inheritDoc}
     */
    public Node<ConnectionStep> createNode(NodeFactory<ConnectionStep> nodeFactory) {
        // Node contents are the absolute identifiers of the storage components this step connects,
        // one entry per component.
        List<String> contents =
         (List<String>) CollectionUtils.transform(getStorageComponents(), new ArrayList<String>(),
                                   new Transformer<T, String>() {
                                       @Override
                                       public String transform(T s) {
                                           return s.getAbsoluteIdentifier();
                                       }
                                   });
        // The label is the short class name of the concrete subclass. The last two node arguments
        // are always null for terminal steps.
        return nodeFactory.create(this, Collections.singletonList(ClassUtils.getShortClassName(getClass())),
                                  contents, null, null);

    }

}
