package com.soltevo.snapfile.model;

/**
 * Enables the implementor to be visited via a Visitor class.
 *
 * @see Visitor
 */
public interface Visitable {

    /**
     * Enables the implementor to be visited via a Visitor class.
     *
     * @param visitor visitor class to visit this instance
     */
    public void accept(Visitor visitor);
}
