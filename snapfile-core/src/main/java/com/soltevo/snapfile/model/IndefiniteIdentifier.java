package com.soltevo.snapfile.model;

import com.soltevo.common.util.Transformer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.util.Assert;

/** An indefinite identifier is a Storage Component "name" without regard to the type.  It is a string and one or more 
 * allowed types.  Any storage component of one of the allowed types that has a matching absolute identifier is identified
 * by this.
 * 
 * @param <T> The expected type of Storage Component this is an identifier for.  Any of the specific types can be matched.
 * */
public class IndefiniteIdentifier<T extends StorageComponent> {
    private String string;
    private Set<Class<? extends T>> types;

    /**
     * Unlike the set constructor, this one rejects an empty type list and keeps the given type
     * order.
     */
    public IndefiniteIdentifier(String string, Class<? extends T>... types) {
        Assert.notEmpty(types);
        LinkedHashSet<Class<? extends T>> typesSet = new LinkedHashSet<Class<? extends T>>();
        typesSet.addAll(Arrays.asList(types));
        this.string = string;
        // The types are copied and wrapped read-only, so neither the caller's array nor later
        // callers can change them.
        this.types = Collections.unmodifiableSet(typesSet);
    }

    public IndefiniteIdentifier(String string, Set<Class<? extends T>> types) {
        this.string = string;
        this.types = Collections.unmodifiableSet(new HashSet<Class<? extends T>>(types));
    }
    
    public String getString() {
        return string;
    }

    public Set<Class<? extends T>> getTypes() {
        return types;
    }

    public String toString() {
        return String.format("{String=%s, Types=%s}", string, types);
    }

    @Override
    public int hashCode() {
        // Set hashing and equality ignore order, so identifiers from either constructor with the
        // same string and types are equal.
        return new HashCodeBuilder().append(string).append(types).toHashCode();
    }
    
    /**
     * This yields one definite identifier per allowed type, all sharing the same string.
     */
    public Set<DefiniteIdentifier<? extends T>> toDefiniteIdentifiers() {
        Set<DefiniteIdentifier<? extends T>> definiteIdentifiers = new HashSet<DefiniteIdentifier<? extends T>>();
        for (Class<?> type: types) {
            definiteIdentifiers.add(new DefiniteIdentifier<T>(string, (Class<T>) type));
        }
        return definiteIdentifiers;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IndefiniteIdentifier) {
            IndefiniteIdentifier<?> other = (IndefiniteIdentifier<?>) obj;
            return new EqualsBuilder().append(string, other.string).append(types, other.types).isEquals();
        }
        return false;
    }
    
    /** Does this identifier encompass (always identify the same Storage Component as) a given
     * identifier. */
    public boolean encompasses(IndefiniteIdentifier<?> other) {
        // The strings must match exactly, and every type of the other identifier must be a subtype
        // of some type here; for example, {Device} encompasses {Partition} if Partition extends
        // Device.
        return string.equals(other.string) && encompassesAllTypes(other.types);
    }

    private boolean encompassesAllTypes(Set<? extends Class<?>> otherTypes) {
        for (Class<?> otherType: otherTypes) {
            if (!encompassesType(otherType)) {
                return false;
            }
        }
        return true;
    }

    private boolean encompassesType(Class<?> otherType) {
        for (Class<?> type: types) {
            if (type.isAssignableFrom(otherType)) {
                return true;
            }
        }
        return false;
    }

    public boolean identifies(T storageComponent) {
        // A component matches when its absolute identifier equals the string exactly and it is an
        // instance of at least one allowed type.
        if (!storageComponent.getAbsoluteIdentifier().equals(string)) {
            return false;
        }
        for (Class<?> type: types) {
            if (type.isInstance(storageComponent)) {
                return true;
            }
        }
        return false;
    }
    
    public static final Transformer<IndefiniteIdentifier, String> IDENTIFIER_TO_STRING_TRANSFORMER = new Transformer<IndefiniteIdentifier, String>() {
        public String transform(IndefiniteIdentifier i) {
            return i.getString();
        }
    };
    
}
