/*
 * Resolves identifiers into storage components. For each identifier it runs the registered
 * discovery steps whose class fits one of the identifier's candidate types, in priority order. It
 * keeps successes, per-identifier exceptions and unresolved identifiers for the whole session, so
 * a repeated request reuses the cached component, rethrows the cached exception or skips silently.
 * Steps receive the session itself, which lets them call back for nested discovery and share
 * values through getCachedValue and putCachedValue. Instances are prototype scoped, so each
 * session taken from the container starts with empty caches.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.common.StorageComponentTypeLocalizer;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.PrioritizableComparator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DiscoverySession {

    private static final NALogger logger = NALogger.getLogger();

    // wired
    private List<DiscoveryStep<?>> discoverySteps;
    @Autowired
    private StorageComponentTypeLocalizer storageComponentTypeLocalizer;

    // internal state
    private Set<StorageComponent> cachedDiscoveredComponents = new HashSet<StorageComponent>();
    /**
     * Maps each identifier a step failed on to the exception it threw, so a later request for that
     * identifier rethrows it instead of rerunning the step.
     */
    private Map<DefiniteIdentifier, RuntimeException> cachedDiscoveryExceptions = new HashMap<DefiniteIdentifier, RuntimeException>();
    /**
     * Identifiers left unresolved at the end of a discover call. Definite identifiers they
     * encompass are skipped later rather than retried.
     */
    private Set<IndefiniteIdentifier> cachedUndiscoveredIdentifiers = new HashSet<IndefiniteIdentifier>();

    /**
     * Open-ended cache shared by every step using this session; keys and values are whatever the
     * steps choose.
     */
    private Map<Object, Object> externalDiscoveryCache = new HashMap<Object, Object>();

    /**
     * Spring injects every DiscoveryStep bean. The set is copied into a list and sorted with the
     * priority comparator, which fixes the order in which steps are tried.
     */
    @Autowired
    void setDiscovererySteps(Set<DiscoveryStep<?>> discovererySteps) {
        this.discoverySteps = new ArrayList<DiscoveryStep<?>>(discovererySteps);
        Collections.sort(this.discoverySteps, new PrioritizableComparator());
    }

    void setStorageComponentTypeLocalizer(StorageComponentTypeLocalizer storageComponentTypeLocalizer) {
        this.storageComponentTypeLocalizer = storageComponentTypeLocalizer;
    }

    /**
     * Tries each fitting step with a definite identifier of that step's own class and returns true
     * at the first step that reports existence. This path neither reads nor fills the caches. If
     * no step fits, it throws with the same message used for undiscovered identifiers.
     */
    public <T extends StorageComponent> boolean exists(IndefiniteIdentifier<T> identifier) {
        boolean foundDiscoveryStep = false;
        
        for (DiscoveryStep<? extends T> discoveryStep : discoveryStepsForClass(identifier.getTypes())) {
            foundDiscoveryStep = true;
            
            DefiniteIdentifier definiteIdentifier = new DefiniteIdentifier(identifier.getString(), discoveryStep.getDiscoverableClass());
            
            if (discoveryStep.exists(definiteIdentifier, this)) {
                return true;
            }
        }
        
        if (!foundDiscoveryStep) {
            throw new DiscoveryException(buildUndiscoveredErrorMessage(Collections.<IndefiniteIdentifier<T>>singleton(identifier)));
        }
        
        return false;
    }

    public <T extends StorageComponent> DiscoveryResult<T> discover(Set<? extends IndefiniteIdentifier<T>> identifiers) {
        return discover(identifiers, false);
    }

    /**
     * Works one group at a time, where a group is the identifiers sharing one type set. Within a
     * group, fitting steps run in priority order on the identifiers still unresolved, until none
     * remain or the steps run out. Example: a and b share types {RawDevice, Partition}. The first
     * step finds a, so only b is passed to the next step. If that step finds nothing, b is cached
     * as undiscovered and the call throws.
     */
    public <T extends StorageComponent> DiscoveryResult<T> discover(Set<? extends IndefiniteIdentifier<T>> identifiers, boolean ignoreUndiscoveredIdentifiers) {
        
        logger.debug(MsgKey.DISCOVERY_INITIATING_DISCOVERY, identifiers);

        // Collects the results of every group; it becomes the map behind the returned
        // DiscoveryResult.
        Map<DefiniteIdentifier<T>, T> discoverableMap = new HashMap<DefiniteIdentifier<T>, T>();

        // The group sets are newly created, so removing resolved identifiers from them below
        // leaves the caller's set untouched.
        Map<Set<? extends Class<? extends T>>, Set<IndefiniteIdentifier<T>>> indefiniteIdentifierMap = groupIndefiniteIdentifiersByTypes(identifiers);

        // Records whether any step fitted any group. When none did, even
        // ignoreUndiscoveredIdentifiers cannot suppress the failure.
        boolean foundDiscoveryStep = false;

        for (Entry<Set<? extends Class<? extends T>>, Set<IndefiniteIdentifier<T>>> entry : indefiniteIdentifierMap.entrySet()) {

            Set<? extends Class<? extends T>> types = entry.getKey();
            Set<IndefiniteIdentifier<T>> indefiniteIdentifiers = entry.getValue();

            // Holds only this group's results, cache hits included, so the pruning below matches
            // against this group alone.
            Map<DefiniteIdentifier<T>, T> discoverableMapForLoop = new HashMap<DefiniteIdentifier<T>, T>();

            for (DiscoveryStep<? extends T> discoveryStep : discoveryStepsForClass(types)) {
                
                foundDiscoveryStep = true;
            
                Set<DefiniteIdentifier> definiteIdentifiersToDiscover = new HashSet<DefiniteIdentifier>();
                
                for (IndefiniteIdentifier<T> indefiniteIdentifier : indefiniteIdentifiers) {
                    DefiniteIdentifier<T> definiteIdentifier = 
                            new DefiniteIdentifier<T>(indefiniteIdentifier.getString(), (Class<T>) discoveryStep.getDiscoverableClass());

                    // Caches are checked in this order: a component already found is reused; an
                    // identifier encompassed by a cached undiscovered one is skipped; a cached
                    // failure is rethrown at once, which aborts the whole call.
                    T cachedStorageComponent = getCachedDiscoveredComponent(definiteIdentifier);

                    if (cachedStorageComponent != null) {
                        discoverableMapForLoop.put(definiteIdentifier, cachedStorageComponent);
                        
                        logger.internal("Using cached discovered StorageComponent for identifier: %s", definiteIdentifier);
                        
                        continue;
                    }

                    if (wasAlreadyUndiscovered(definiteIdentifier)) {
                        
                        logger.internal("Using cached undiscovered result for identifier: %s", definiteIdentifier);
                        
                        continue;
                    }

                    if (cachedDiscoveryExceptions.containsKey(definiteIdentifier)) {
                        
                        logger.internal("Using cached exception for identifier: %s", definiteIdentifier);
                        
                        // Rethrows the same exception object stored earlier, so its stack trace
                        // points to the first failure.
                        throw cachedDiscoveryExceptions.get(definiteIdentifier);
                    }

                    definiteIdentifiersToDiscover.add(definiteIdentifier);
                }
                
                // The step is called once with all remaining identifiers, which lets it handle
                // them as one batch.
                if (!definiteIdentifiersToDiscover.isEmpty()) {
                    try {
                        // The raw cast lets the step's own type parameter accept identifiers typed
                        // for T.
                        discoverableMapForLoop.putAll(((DiscoveryStep) discoveryStep).discover(definiteIdentifiersToDiscover, this));
                    } catch (RuntimeException e) {
                        // A failed batch records the same exception for every identifier in it,
                        // including any the step might have resolved on its own.
                        for (DefiniteIdentifier definiteIdentifier : definiteIdentifiersToDiscover) {
                            cachedDiscoveryExceptions.put(definiteIdentifier, e);
                        }
                        
                        throw e;
                    }
                }

                // Removes each identifier that some found component satisfies, so later steps see
                // only what is still unresolved.
                for (DefiniteIdentifier discoveredIdentifier : discoverableMapForLoop.keySet()) {
                    Iterator<IndefiniteIdentifier<T>> i = indefiniteIdentifiers.iterator();
                    
                    while (i.hasNext()) {
                        IndefiniteIdentifier<T> indefiniteIdentifier = i.next();

                        if (discoveredIdentifier.satisfies(indefiniteIdentifier)) {
                            i.remove();
                        }
                    }
                }

                // Once nothing is left, lower-priority steps for this group are not called.
                if (indefiniteIdentifiers.isEmpty()) {
                    break;
                }
            }
            
            discoverableMap.putAll(discoverableMapForLoop);
        }
        
        // Starts from a copy of the caller's identifiers and removes every one satisfied by some
        // result; whatever remains was found in no group.
        Set<IndefiniteIdentifier<T>> undiscoveredIdentifiers = new HashSet<IndefiniteIdentifier<T>>(identifiers);
        
        for (DefiniteIdentifier<T> discoveredIdentifier : discoverableMap.keySet()) {
            Iterator i = undiscoveredIdentifiers.iterator();
            
            while (i.hasNext()) {
                IndefiniteIdentifier<T> undiscoveredIdentifier = (IndefiniteIdentifier<T>) i.next();

                if (discoveredIdentifier.satisfies(undiscoveredIdentifier)) {
                    i.remove();
                }
            }
        }

        // Successes are cached before the possible throw below, so a retry in this session reuses
        // them.
        cachedDiscoveredComponents.addAll(discoverableMap.values());

        // Example: with ignoreUndiscoveredIdentifiers true and at least one fitting step,
        // unresolved identifiers are neither cached nor reported, and the result simply lacks
        // them. With no fitting step at all, the exception is thrown either way.
        if (!undiscoveredIdentifiers.isEmpty() && (!ignoreUndiscoveredIdentifiers || !foundDiscoveryStep)) {
            cachedUndiscoveredIdentifiers.addAll(undiscoveredIdentifiers);
            
            throw new DiscoveryException(buildUndiscoveredErrorMessage(undiscoveredIdentifiers));
        }

        return new DiscoveryResult<T>(discoverableMap);
    }

    /**
     * Builds a multi-line message. It starts with a heading. Then, for each type set, it writes a
     * localized line whose key depends on whether there is one type or several and one identifier
     * or several. Each identifier string follows on its own line.
     */
    private <T extends StorageComponent> String buildUndiscoveredErrorMessage(Set<IndefiniteIdentifier<T>> undiscoveredIdentifiers) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        
        printWriter.println(MessageBundle.localizeMessage(MsgKey.DISCOVERY_UNABLE_TO_DISCOVER));
        
        Map<Set<? extends Class<? extends T>>, Set<IndefiniteIdentifier<T>>> undiscoveredIdentifiersByType = 
                groupIndefiniteIdentifiersByTypes(undiscoveredIdentifiers);
        
        for (Entry<Set<? extends Class<? extends T>>, Set<IndefiniteIdentifier<T>>> undiscoveredIdentifiersByTypeEntry : undiscoveredIdentifiersByType.entrySet()) {
            if (undiscoveredIdentifiersByTypeEntry.getKey().size() == 1) {
                if (undiscoveredIdentifiersByTypeEntry.getValue().size() == 1) {
                    printWriter.println(MessageBundle.localizeMessage(MsgKey.DISCOVERY_UNABLE_TO_DISCOVER_SINGLE_IDENTIFIER_SINGLE_TYPE, 
                            storageComponentTypeLocalizer.localizeType(CollectionUtils.getSingleMember(undiscoveredIdentifiersByTypeEntry.getKey()))));
                } else {
                    printWriter.println(MessageBundle.localizeMessage(MsgKey.DISCOVERY_UNABLE_TO_DISCOVER_MULTIPLE_IDENTIFIERS_SINGLE_TYPE, 
                            storageComponentTypeLocalizer.localizeType(CollectionUtils.getSingleMember(undiscoveredIdentifiersByTypeEntry.getKey()))));
                }
            } else {
                if (undiscoveredIdentifiersByTypeEntry.getValue().size() == 1) {
                    printWriter.println(MessageBundle.localizeMessage(MsgKey.DISCOVERY_UNABLE_TO_DISCOVER_SINGLE_IDENTIFIER_MULTIPLE_TYPES, 
                            storageComponentTypeLocalizer.localizeTypes(undiscoveredIdentifiersByTypeEntry.getKey())));
                } else {
                    printWriter.println(MessageBundle.localizeMessage(MsgKey.DISCOVERY_UNABLE_TO_DISCOVER_MULTIPLE_IDENTIFIERS_MULTIPLE_TYPES, 
                            storageComponentTypeLocalizer.localizeTypes(undiscoveredIdentifiersByTypeEntry.getKey())));
                }
            }
            
            for (IndefiniteIdentifier<T> identifier : undiscoveredIdentifiersByTypeEntry.getValue()) {
                printWriter.println(identifier.getString());
            }
        }
        
        return stringWriter.toString();
    }

    /**
     * Groups identifiers by their type set using Set equality, so identifiers with equal type sets
     * share one group even when the sets are different objects.
     */
    private <T extends StorageComponent> Map<Set<? extends Class<? extends T>>, Set<IndefiniteIdentifier<T>>> groupIndefiniteIdentifiersByTypes(
            Set<? extends IndefiniteIdentifier<T>> identifiers) {
        Map<Set<? extends Class<? extends T>>, Set<IndefiniteIdentifier<T>>> indefiniteIdentifierMap = 
                new HashMap<Set<? extends Class<? extends T>>, Set<IndefiniteIdentifier<T>>>();

        for (IndefiniteIdentifier<T> indefiniteIdentifier : identifiers) {
            Set<? extends Class<? extends T>> types = indefiniteIdentifier.getTypes();

            Set<IndefiniteIdentifier<T>> set = indefiniteIdentifierMap.get(types);
            if (set == null) {
                set = new HashSet<IndefiniteIdentifier<T>>();
                indefiniteIdentifierMap.put(types, set);
            }

            set.add(indefiniteIdentifier);
        }
        return indefiniteIdentifierMap;
    }

    /**
     * Scans every cached component and returns the first one this identifier identifies, or null
     * when none does.
     */
    private <T extends StorageComponent> T getCachedDiscoveredComponent(DefiniteIdentifier<T> definiteIdentifier) {
        T cachedStorageComponent = null;
        
        for (StorageComponent discoveredComponent : cachedDiscoveredComponents) {
            if (((DefiniteIdentifier) definiteIdentifier).identifies(discoveredComponent)) {
                cachedStorageComponent = (T) discoveredComponent;
                
                break;
            }
        }
        return cachedStorageComponent;
    }

    /**
     * True when some cached undiscovered identifier encompasses this definite identifier.
     */
    private boolean wasAlreadyUndiscovered(DefiniteIdentifier<?> definiteIdentifier) {
        for (IndefiniteIdentifier<?> indefiniteIdentifier : cachedUndiscoveredIdentifiers) {
            if (indefiniteIdentifier.encompasses(definiteIdentifier)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Keeps the sorted order of the registered steps. A step fits when its discoverable class is
     * one of the given types or a subtype of it.
     */
    private <T extends StorageComponent> Iterable<DiscoveryStep<? extends T>> discoveryStepsForClass(
            Set<? extends Class<? extends T>> discoverableClasses) {
        List<DiscoveryStep<? extends T>> discoveryStepsForClass = new LinkedList<DiscoveryStep<? extends T>>();

        for (DiscoveryStep<?> discoveryStep : discoverySteps) {
            for (Class<?> discoverableClass : discoverableClasses) {
                if (discoverableClass.isAssignableFrom(discoveryStep.getDiscoverableClass())) {
                    discoveryStepsForClass.add((DiscoveryStep<? extends T>) discoveryStep);
                }
            }
        }

        return discoveryStepsForClass;
    }
    
    /**
     * Returns null for an absent key; putCachedValue below returns the value it replaced, or null.
     */
    public Object getCachedValue(Object key) {
        return externalDiscoveryCache.get(key);
    }
    
    public Object putCachedValue(Object key, Object value) {
        return externalDiscoveryCache.put(key, value);
    }
}
