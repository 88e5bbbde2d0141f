package com.soltevo.snapfile.api.restore;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Compares {@link Set}s of {@link RestoreMechanism}s.
 */
public class RestoreMechanismSetComparator implements Comparator<Set<RestoreMechanism>>, Serializable {

    /**
     * Compares two {@link Set}s of {@link RestoreMechanism}s first by
     * {@link RestoreMechanism#leastEfficient(Set)}, then by set size.
     *
     * @throws NullPointerException
     *             if either set is null
     */
    @Override
    public int compare(Set<RestoreMechanism> s1, Set<RestoreMechanism> s2) {
        // Enum comparison follows declaration order. An empty set yields a null mechanism, which
        // CompareToBuilder sorts first. Example: {VolumeRestore, AlternateLocation} sorts before
        // {FileSystemRestore} whatever the sizes, because VolumeRestore is declared earlier.
        return new CompareToBuilder()
                .append(
                        RestoreMechanism.leastEfficient(s1),
                        RestoreMechanism.leastEfficient(s2))
                .append(s1.size(), s2.size())
                .toComparison();
    }
}
