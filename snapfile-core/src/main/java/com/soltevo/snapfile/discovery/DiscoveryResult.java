/*
 * Read-only view over the map a discovery session builds, from definite identifiers to the
 * components found for them. Lookups can use an exact definite identifier or the looser indefinite
 * form.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DiscoveryResult<T extends StorageComponent> {
    
    private Map<DefiniteIdentifier<T>, T> rawResultMap;

    /**
     * Keeps the map it is given rather than copying it; only this package can construct a result.
     */
    DiscoveryResult(Map<DefiniteIdentifier<T>, T> rawResultMap) {
        this.rawResultMap = rawResultMap;
    }

    public Collection<T> getAllDiscovered() {
        return rawResultMap.values();
    }

    public T find(DefiniteIdentifier<T> definiteIdentifier) {
        return rawResultMap.get(definiteIdentifier);
    }

    /**
     * Scans the entries in map iteration order and returns the first component whose key satisfies
     * the identifier, or null when none does.
     */
    public T find(IndefiniteIdentifier<T> indefiniteIdentifier) {
        for (Entry<DefiniteIdentifier<T>, T> entry : rawResultMap.entrySet()) {
            if (entry.getKey().satisfies(indefiniteIdentifier)) {
                return entry.getValue();
            }
        }
        
        return null;
    }

    /**
     * An identifier with no match adds null, so the returned set can contain null. Identifiers
     * that resolve to the same component count once.
     */
    public Set<T> find(Set<IndefiniteIdentifier<T>> indefiniteIdentifiers) {
        Set<T> ts = new HashSet<T>();
        
        for (IndefiniteIdentifier<T> indefiniteIdentifier : indefiniteIdentifiers) {
            ts.add(find(indefiniteIdentifier));
        }
        
        return ts;
    }
}
