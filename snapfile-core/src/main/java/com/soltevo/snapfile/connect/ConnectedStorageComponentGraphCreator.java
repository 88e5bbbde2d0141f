package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.NoOpTransformer;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.StorageComponentGraphCreator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Derivative of {@link StorageComponentGraphCreator} that prints information pertaining to connections between
 * storage components.
 */
public class ConnectedStorageComponentGraphCreator extends StorageComponentGraphCreator {
    private final Map<StorageComponent, StorageComponent> connectedStorageComponentToStorageComponentMap;

    /**
     * Takes a map from each source component to its connected component and keeps the inverse, so
     * that rendering can look up the source of a connected component.
     */
    public ConnectedStorageComponentGraphCreator(Map<StorageComponent, StorageComponent> storageComponentToConnectedStorageComponentMap) {
        super("ConnectedStorageComponentGraph");
        // Reversing gives a set of sources for each connected component. The transform keeps the
        // keys as they are and collapses each set with getSingleMember, so each connected
        // component is expected to come from one source.
        Map<StorageComponent, Set<StorageComponent>> reverse =
            CollectionUtils.reverse(storageComponentToConnectedStorageComponentMap);
        connectedStorageComponentToStorageComponentMap =
         CollectionUtils.transform(reverse,
                                                               (Transformer<StorageComponent, StorageComponent>)
                                                               new NoOpTransformer(),
                                                               new Transformer<Set<StorageComponent>, StorageComponent>() {
                                                                   @Override
                                                                   public StorageComponent transform(Set<StorageComponent> s) {
                                                                       return CollectionUtils.getSingleMember(s);
                                                                   }
                                                               });
    }

    /**
     * Returns the list of strings to be added to the bottom section of the rendering for <code>storageComponent</code>.
     * For a connected storage component this is the identifier of its source storage component.
     * 
     * @param storageComponent the storage component being rendered
     * @return a list of strings to be added to the bottom section of the rendering for <code>storageComponent</code>
     */
    @Override
    protected List<String> getBottomContent(StorageComponent storageComponent) {
        // Components that are not keys of the inverse map, such as the source components
        // themselves, get the default bottom content from the superclass.
        StorageComponent source = connectedStorageComponentToStorageComponentMap.get(storageComponent);
        if (source != null) {
            return Collections.singletonList("SRC= " + source.getAbsoluteIdentifier());
        } else {
            return super.getBottomContent(storageComponent);
        }
    }
}
