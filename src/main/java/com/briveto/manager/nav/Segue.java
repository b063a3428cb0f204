/*
 * Names a link from a scene to a destination scene with the transition to play; the action is set
 * only through the protected constructor, which Unwind uses to carry its action instead of a
 * destination.
 */
package com.briveto.manager.nav;

public class Segue {

    private String mIdentifier;
    private Scene mDestination;
    private String mAction;
    private Transition mTransition;

    public Segue(String identifier, Scene destination, Transition transition) {
        this(identifier, destination, null, transition);
    }

    protected Segue(String identifier, Scene destination, String action, Transition transition) {
        mIdentifier = identifier;
        mDestination = destination;
        mAction = action;
        mTransition = transition;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Scene getDestination() {
        return mDestination;
    }

    public String getAction() {
        return mAction;
    }

    public Transition getTransition() {
        return mTransition;
    }

    /**
     * Navigation branches on this to choose an unwind or a forward presentation.
     */
    public boolean isUnwind() {
        return false;
    }

    @Override
    public String toString() {
        return String.format("<Segue identifier=%s, destination=%s, type=%s>", mIdentifier, mDestination, mTransition);
    }
}
