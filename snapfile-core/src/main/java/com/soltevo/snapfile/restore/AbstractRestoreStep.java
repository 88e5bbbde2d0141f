package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A step's identity is its set of constructor keys. equals and hashCode use only that set, and
 * mergeWith enlarges it.
 */
public abstract class AbstractRestoreStep<T extends StorageComponent, U extends AbstractRestoreStep>
    implements RestoreStep<T, U>
{
    private boolean wasPrepared;
    /**
     * Holds one key per storage component this step restores. After construction it grows only
     * through mergeWith.
     */
    private Set<RestoreStepConstructorKey<T>> restoreStepConstructorKeys = new HashSet<RestoreStepConstructorKey<T>>();

    private Set<StepListener> stepListeners;

    protected AbstractRestoreStep(final RestoreStepConstructorKey<T> restoreStepConstructorKey)
    {
        restoreStepConstructorKeys.add(restoreStepConstructorKey);
        stepListeners = new HashSet<StepListener>();
    }

    public final Set<T> getStorageComponents() {
        return CollectionUtils.transform(restoreStepConstructorKeys, new HashSet<T>(), new Transformer<RestoreStepConstructorKey<T>, T>()
        {
            public T transform(final RestoreStepConstructorKey<T> key) {
                return key.getStorageComponent();
            }
        });
    }

    protected T getStorageComponent() {
        // Expects a single key, so it is meant for steps that have not been merged with another.
        return CollectionUtils.getSingleMember(restoreStepConstructorKeys).getStorageComponent();
    }

    protected RestoreStepParameters getRestoreStepParameters() {
        // Takes whichever key the HashSet yields first. After a merge the result is predictable
        // only if all keys carry the same parameters.
        return restoreStepConstructorKeys.iterator().next().getRestoreStepParameters();
    }

    protected SnapPoint getFirstSnapPoint() {
        return restoreStepConstructorKeys.iterator().next().getSnapPoint();
    }

    protected SnapPoint getSnapPoint(final StorageComponent storageComponent) {
        return getRestoreStepConstructorKey(storageComponent).getSnapPoint();
    }

    protected RestoreStepConstructorKey<T> getRestoreStepConstructorKey(final StorageComponent storageComponent) {
        // Returns null when no key matches, so getSnapPoint throws NullPointerException for a
        // component this step does not restore.
        for (RestoreStepConstructorKey<T> restoreStepConstructorKey : restoreStepConstructorKeys) {
            if (restoreStepConstructorKey.getStorageComponent().equals(storageComponent)) {
                return restoreStepConstructorKey;
            }
        }
        return null;
    }

    protected Set<StepListener> getStepListeners() {
        return stepListeners;
    }

    public Priority getExecutionPriority() {
        return Priority.MEDIUM;
    }

    /**
     * Initialization hook for subclasses. Does nothing by default.
     */
    public void init() {
        // do nothing by default;
    }

    public final synchronized void prepare() {
        Set<StepListener> emptyList = Collections.emptySet();
        prepare(emptyList);
    }

    /**
     * Listeners accumulate across calls and are cascaded on every call, so a later prepare with
     * new listeners still reaches the diskward steps. Children are prepared before this step's
     * one-time action. wasPrepared is set even if that action throws.
     */
    public final synchronized void prepare(final Set<StepListener> stepListeners) {
        this.stepListeners.addAll(stepListeners);
        // A copy is passed so that diskward steps cannot change this step's listener set.
        cascadePrepare(new HashSet<StepListener>(this.stepListeners));
        if (!wasPrepared) {
            try {
                doOneTimePrepareAction();
            } finally {
                wasPrepared = true;
            }
        }
    }

    /**
     * Specifies one-time preparation work, run on the first call to prepare.  Most steps have no need to override
     * this method, so the default behavior is to do nothing.
     */
    void doOneTimePrepareAction() {
        // do nothing by default;
    }

    abstract void cascadePrepare(Set<StepListener> stepListeners);

    public boolean canMergeWith(final Step<T, ?> step) {
        // Steps are mergeable only when equal, that is, when they hold the same set of constructor
        // keys.
        return equals(step);
    }

    @SuppressWarnings("unchecked")
    public void mergeWith(final U step) {
        // Adding keys changes hashCode and equals. A step held in a HashSet or HashMap key must be
        // removed before merging and re-added afterwards.
        restoreStepConstructorKeys.addAll(((AbstractRestoreStep) step).restoreStepConstructorKeys);
    }

    /**
     * Indicates whether a restore step is part of a chain or terminal.
     * <p/>
     * The default action is to check whether a step is terminal.
     *
     * @return TRUE if the step is a member of a restore step chain, or FALSE for terminal traversal points.
     */
    public boolean isChaining() {
        return !isTerminal();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(restoreStepConstructorKeys).toHashCode();
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof AbstractRestoreStep)) {
            return false;
        }
        AbstractRestoreStep<?, ?> rhs = (AbstractRestoreStep) object;
        return new EqualsBuilder()
                .append(this.restoreStepConstructorKeys, rhs.restoreStepConstructorKeys)
                .isEquals();
    }
}
