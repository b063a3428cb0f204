/*
 * Animation styles for scene changes; reverse maps PUSH and COVER_VERTICAL to their reverse
 * styles, every other value to null.
 */
package com.briveto.manager.nav;

public enum Transition {

    NONE,
    NATIVE,

    PUSH,
    PUSH_REVERSE,

    COVER_VERTICAL,
    COVER_VERTICAL_REVERSE,
    ;

    public Transition reverse() {

        return this == PUSH ? PUSH_REVERSE :
               this == COVER_VERTICAL ? COVER_VERTICAL_REVERSE :
               null;
    }
}
