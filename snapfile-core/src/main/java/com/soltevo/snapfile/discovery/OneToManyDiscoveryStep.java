/*
 * Base step for a type whose every instance depends on a set of instances of another type.
 * discover asks the subclass for each identifier's dependency identifiers, discovers all of them
 * through the session in a single call, and then hands each identifier its own matching subset to
 * construct. Subclasses supply only map and construct, and discover is final, so this order cannot
 * be changed.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class OneToManyDiscoveryStep<S extends StorageComponent, T extends StorageComponent>
extends AbstractDiscoveryStep<S>
{
    public final Map<DefiniteIdentifier<S>, S> discover(Set<DefiniteIdentifier<S>> identifiers,
                                                        DiscoverySession discoverySession)
    {
        Map<DefiniteIdentifier<S>, Set<IndefiniteIdentifier<T>>> map = map(identifiers);
        // The per-identifier sets are merged into one set so the session is asked once, with
        // shared dependencies requested only once.
        Set<IndefiniteIdentifier<T>> dedupe = CollectionUtils.flatten(map.values());
        DiscoveryResult<T> discoveryResult = discoverySession.discover(dedupe);
        Map<DefiniteIdentifier<S>, S> discoveredSs = new HashMap<DefiniteIdentifier<S>, S>();
        for (Map.Entry<DefiniteIdentifier<S>, Set<IndefiniteIdentifier<T>>> entry : map.entrySet())
        {
            DefiniteIdentifier<S> identifier = entry.getKey();
            Set<IndefiniteIdentifier<T>> tIdentifiers = entry.getValue();
            // Each identifier gets only the discovered objects that match its own identifier set,
            // looked up in the shared result.
            discoveredSs.put(identifier, construct(identifier, discoveryResult.find(tIdentifiers)));
        }
        return discoveredSs;
    }
    
    /**
     * Every key returned here produces an entry in the result; identifiers left out are not
     * constructed.
     */
    protected abstract Map<DefiniteIdentifier<S>, Set<IndefiniteIdentifier<T>>> map(Set<DefiniteIdentifier<S>> identifiers);
    
    protected abstract S construct(DefiniteIdentifier<S> identifier, Set<T> discoveredTs);
}
