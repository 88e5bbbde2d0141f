/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.Serializable;
import java.util.Objects;

/**
 * A group of the operating system: its name and numeric id (-1 when unknown). A plain value, stored in
 * serialized model objects.
 */
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int id = -1;

    public Group(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Group)) {
            return false;
        }
        Group other = (Group) obj;
        return id == other.id && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id);
    }

    @Override
    public String toString() {
        return name;
    }
}
