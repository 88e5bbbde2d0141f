package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;
import com.soltevo.snapfile.steps.StepConstructorKey;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Abstract class that uniquely identifies a restore step to be executed during the preparation phase
 * of restore step execution.
 * 
 * @param <T> The type {@link StorageComponent} that this restore step interacts with.
 */
abstract class RestoreStepConstructorKey<T extends StorageComponent> implements StepConstructorKey {
    /**
     * Only storageComponent, restoreScope and snapPoint take part in equals and hashCode. The
     * other fields travel with the key but do not identify it.
     */
    private T storageComponent;
    private RestoreScope restoreScope;
    private SnapPoint snapPoint;
    private RestoreStepParameters restoreStepParameters;
    private Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;

    /**
     * Constructor.
     * 
     * @param storageComponent The {@link StorageComponent} to be restored.
     * @param restoreScope The restore scope for this restore request.
     * @param snapPoint The {@link SnapPoint} which will be restored.
     * @param restoreStepParameters The parameters used by this restore step.
     * @param restoreScopeCalculations The restore scope calculations for the entire restore step graph.
     */
    RestoreStepConstructorKey(T storageComponent, RestoreScope restoreScope, SnapPoint snapPoint,
            RestoreStepParameters restoreStepParameters,
            Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
        this.storageComponent = storageComponent;
        this.restoreScope = restoreScope;
        this.snapPoint = snapPoint;
        this.restoreStepParameters = restoreStepParameters;
        this.restoreScopeCalculations = restoreScopeCalculations;
    }

    /**
     * @return The {@link StorageComponent} to be restored.
     */
    public T getStorageComponent() {
        return storageComponent;
    }

    /**
     * @return The {@link SnapPoint} which will be restored.
     */
    public SnapPoint getSnapPoint() {
        return snapPoint;
    }

    /**
     * @return The restore scope for this restore request.
     */
    public RestoreScope getRestoreScope() {
        return restoreScope;
    }

    /**
     * @return The parameters used by the restore step that this key represents.
     */
    public RestoreStepParameters getRestoreStepParameters() {
        return restoreStepParameters;
    }

    /**
     * @return The restore scope calculations for the entire restore step graph.
     */
    public Map<StorageComponent, RestoreScopeCalculation> getRestoreScopeCalculations() {
        return restoreScopeCalculations;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The hash code for a restore step is the hash code of the following set of data:
     * 
     * <pre>
     *   {storageComponent, restoreScope, snapPoint}
     * </pre>
     */
    @Override
    public int hashCode() {
        // Must use the same three fields as equals. Including restoreStepParameters or
        // restoreScopeCalculations in one method and not the other would break hash-based lookups.
        // HashCodeBuilder and EqualsBuilder accept null fields.
        return new HashCodeBuilder().append(storageComponent).append(restoreScope).append(snapPoint)
                .toHashCode();
    }

    /**
     * {@inheritDoc}
     * <p>
     * The equality comparison for two restore steps compares the following set of data:
     * 
     * <pre>
     *   {storageComponent, restoreScope, snapPoint}
     * </pre>
     */
    @Override
    public boolean equals(Object obj) {
        // The check is against this abstract type, not getClass(). Keys of two different
        // subclasses with equal storageComponent, restoreScope and snapPoint compare equal and
        // hash alike.
        if (obj instanceof RestoreStepConstructorKey) {
            if (this == obj) {
                return true;
            }
            RestoreStepConstructorKey<?> other = (RestoreStepConstructorKey<?>) obj;
            return new EqualsBuilder().append(storageComponent, other.storageComponent)
                    .append(restoreScope, other.restoreScope).append(snapPoint, other.snapPoint).isEquals();
        }
        return false;
    }

}
