/*
 * Base step for a type whose every instance depends on exactly one instance of another type.
 * discover lets the subclass map each identifier to a dependency identifier, discovers the
 * combined set of those identifiers through the session in one call, pairs each identifier with
 * its resolved dependency, and calls construct for each pair. Identifiers that map leaves out are
 * absent from the returned map, which is how subclasses filter out paths of the wrong kind.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class OneToOneDiscoveryStep<S extends StorageComponent, T extends StorageComponent>
extends AbstractDiscoveryStep<S>
{
    public final Map<DefiniteIdentifier<S>, S> discover(Set<DefiniteIdentifier<S>> identifiers,
                                                        DiscoverySession discoverySession)
    {
        Map<DefiniteIdentifier<S>, IndefiniteIdentifier<T>> map = map(identifiers, discoverySession);
        // Several identifiers may share one dependency, such as files on the same mountpoint, so
        // the values are combined into a set before the session call.
        Set<IndefiniteIdentifier<T>> dedupe = CollectionUtils.dedupe(map.values());
        DiscoveryResult<T> discoveryResult = discoverySession.discover(dedupe);
        Map<DefiniteIdentifier<S>, T> merge = new HashMap<DefiniteIdentifier<S>, T>();
        for (Map.Entry<DefiniteIdentifier<S>, IndefiniteIdentifier<T>> entry : map.entrySet())
        {
            // The resolved dependency is looked up by the indefinite identifier that map gave for
            // this key.
            merge.put(entry.getKey(), discoveryResult.find(entry.getValue()));
        }
        Map<DefiniteIdentifier<S>, S> discoveredSs = new HashMap<DefiniteIdentifier<S>, S>();
        for (Map.Entry<DefiniteIdentifier<S>, T> entry : merge.entrySet())
        {
            DefiniteIdentifier<S> identifier = entry.getKey();
            T t = entry.getValue();
            // Construction happens only after all dependencies are resolved, so construct never
            // triggers its own discovery of T.
            discoveredSs.put(identifier, construct(identifier, t, discoverySession));
        }
        return discoveredSs;
    }
    
    protected abstract Map<DefiniteIdentifier<S>, IndefiniteIdentifier<T>> map(Set<DefiniteIdentifier<S>> identifiers,
                                                                               DiscoverySession discoverySession);
    
    protected abstract S construct(DefiniteIdentifier<S> identifier, T t, DiscoverySession discoverySession);
}
