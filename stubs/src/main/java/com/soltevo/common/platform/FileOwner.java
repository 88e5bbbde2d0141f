/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.Serializable;
import java.util.Objects;

/**
 * The user and group that own a file; either may be null when not known or not to be changed.
 */
public class FileOwner implements Serializable {

    private static final long serialVersionUID = 1L;

    private User user;
    private Group group;

    public FileOwner(User user, Group group) {
        this.user = user;
        this.group = group;
    }

    public User getUser() {
        return user;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileOwner)) {
            return false;
        }
        FileOwner other = (FileOwner) obj;
        return Objects.equals(user, other.user) && Objects.equals(group, other.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, group);
    }

    @Override
    public String toString() {
        return user + ":" + group;
    }
}
