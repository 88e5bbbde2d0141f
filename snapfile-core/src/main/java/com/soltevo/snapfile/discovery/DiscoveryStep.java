/*
 * Contract for one discovery strategy. A step names the component class it produces, tests whether
 * an identifier exists, and resolves a batch of identifiers; the session is passed in for nested
 * lookups.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Prioritizable;

import java.util.Map;
import java.util.Set;

interface DiscoveryStep<T extends StorageComponent> extends Prioritizable {

    boolean exists(DefiniteIdentifier<T> definiteIdentifier, DiscoverySession discoverySession);

    Map<DefiniteIdentifier<T>, T> discover(Set<DefiniteIdentifier<T>> definiteIdentifiers, DiscoverySession discoverySession);

    Class<T> getDiscoverableClass();
}
