/*
 * Segue without destination or transition whose action Navigation matches against registered
 * unwinds to choose the scene.
 */
package com.briveto.manager.nav;

public class Unwind extends Segue {

    public Unwind(String identifier, String action) {
        super(identifier, null, action, null);
    }

    @Override
    public boolean isUnwind() {
        return true;
    }

    @Override
    public String toString() {
        return String.format("<Unwind identifier=%s, action=%s>", getIdentifier(), getAction());
    }
}
