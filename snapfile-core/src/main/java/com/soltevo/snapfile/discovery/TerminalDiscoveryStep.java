/*
 * Base step for types that depend on no other discoverable type, building each requested
 * identifier directly with construct and no session lookups beforehand. discover is final, so
 * subclasses supply only construct.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class TerminalDiscoveryStep<S extends StorageComponent> extends AbstractDiscoveryStep<S>
{
    public final Map<DefiniteIdentifier<S>, S> discover(Set<DefiniteIdentifier<S>> identifiers,
                                                        DiscoverySession discoverySession)
    {
        Map<DefiniteIdentifier<S>, S> discoveredObjects = new HashMap<DefiniteIdentifier<S>, S>();
        for (DefiniteIdentifier<S> identifier : identifiers)
        {
            S discoveredObject = construct(identifier, discoverySession);
            // A null from construct leaves that identifier out of the result, so the returned map
            // can hold fewer entries than were requested.
            if (discoveredObject != null)
            {
                discoveredObjects.put(identifier, discoveredObject);
            }
        }
        return discoveredObjects;
    }
    
    protected abstract S construct(DefiniteIdentifier<S> identifier, DiscoverySession discoverySession);
}
