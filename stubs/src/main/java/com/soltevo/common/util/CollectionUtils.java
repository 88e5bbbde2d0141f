/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers on collections and maps. Results keep the iteration order of their input.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * @return the only member of the collection
     * @throws IllegalArgumentException when the collection does not have exactly one member
     */
    public static <T> T getSingleMember(Collection<? extends T> collection) {
        if (collection == null || collection.size() != 1) {
            throw new IllegalArgumentException("Expected exactly one member, found "
                    + (collection == null ? "null" : collection.size() + ": " + collectionToString(collection)));
        }
        return collection.iterator().next();
    }

    /**
     * Adds the transformed members of the source to the target.
     *
     * @return the target
     */
    public static <S, T, C extends Collection<? super T>> C transform(Collection<? extends S> source, C target,
            Transformer<? super S, ? extends T> transformer) {
        if (source != null) {
            for (S s : source) {
                target.add(transformer.transform(s));
            }
        }
        return target;
    }

    /**
     * @return a new map with the transformed keys and values
     */
    public static <K1, V1, K2, V2> Map<K2, V2> transform(Map<K1, V1> source,
            Transformer<? super K1, ? extends K2> keyTransformer,
            Transformer<? super V1, ? extends V2> valueTransformer) {
        Map<K2, V2> result = new LinkedHashMap<>();
        if (source != null) {
            for (Map.Entry<K1, V1> entry : source.entrySet()) {
                result.put(keyTransformer.transform(entry.getKey()), valueTransformer.transform(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * @return the inverted map: each value maps to the set of keys that mapped to it
     */
    public static <K, V> Map<V, Set<K>> reverse(Map<K, V> map) {
        Map<V, Set<K>> result = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                result.computeIfAbsent(entry.getValue(), v -> new LinkedHashSet<>()).add(entry.getKey());
            }
        }
        return result;
    }

    public static <T> Set<T> dedupe(Collection<? extends T> collection) {
        Set<T> result = new LinkedHashSet<>();
        if (collection != null) {
            result.addAll(collection);
        }
        return result;
    }

    /**
     * @return the distinct members of all the collections
     */
    public static <T> Set<T> flatten(Collection<? extends Collection<? extends T>> collections) {
        Set<T> result = new LinkedHashSet<>();
        if (collections != null) {
            for (Collection<? extends T> collection : collections) {
                if (collection != null) {
                    result.addAll(collection);
                }
            }
        }
        return result;
    }

    /**
     * @return true when the collection is null or empty
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static String collectionToString(Collection<?> collection) {
        return collectionToString(collection, ", ");
    }

    /**
     * @return the members' {@code toString()} joined with the separator ("" for null)
     */
    public static String collectionToString(Collection<?> collection, String separator) {
        if (collection == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Iterator<?> i = collection.iterator(); i.hasNext();) {
            text.append(i.next());
            if (i.hasNext()) {
                text.append(separator);
            }
        }
        return text.toString();
    }

    /**
     * @return a map from each key to the value computed from it
     */
    public static <K, V> Map<K, V> map(Collection<? extends K> keys, Transformer<? super K, ? extends V> valueFunction) {
        Map<K, V> result = new LinkedHashMap<>();
        if (keys != null) {
            for (K key : keys) {
                result.put(key, valueFunction.transform(key));
            }
        }
        return result;
    }

    /**
     * @return a map from the key computed from each value to that value (a later value wins on equal keys)
     */
    public static <K, V> Map<K, V> index(Collection<? extends V> values, Transformer<? super V, ? extends K> keyFunction) {
        Map<K, V> result = new LinkedHashMap<>();
        if (values != null) {
            for (V value : values) {
                result.put(keyFunction.transform(value), value);
            }
        }
        return result;
    }

    /**
     * @return the members of the first collection that the second one contains
     */
    public static <T> Set<T> intersect(Collection<? extends T> first, Collection<?> second) {
        Set<T> result = new LinkedHashSet<>();
        if (first != null && second != null) {
            for (T t : first) {
                if (second.contains(t)) {
                    result.add(t);
                }
            }
        }
        return result;
    }
}
