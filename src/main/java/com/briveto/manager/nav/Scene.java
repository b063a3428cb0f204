/*
 * Describes one screen as an activity class plus a layout resource id, with a random identifier,
 * outgoing segues keyed by their identifiers, and a free-form property map. Navigation passes
 * scenes between activities by that identifier.
 */
package com.briveto.manager.nav;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Scene {

    private String mIdentifier;
    private Class mActivity;
    private int mLayout;
    private Map<String, Segue> mSegues;
    private Map<String, Object> mProperties;

    public Scene(Class activity, int layout) {
        // Random UUID, so two scenes with the same activity class and layout still stay distinct
        // in Navigation's lookup map.
        mIdentifier = UUID.randomUUID().toString();
        mActivity = activity;
        mLayout = layout;

        mSegues = new HashMap<String, Segue>(5);
        mProperties = new HashMap<String, Object>(10);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Class getActivity() {
        return mActivity;
    }

    public int getLayout() {
        return mLayout;
    }

    public void addSegue(Segue segue) {
        // A segue whose identifier is already present replaces the earlier one.
        mSegues.put(segue.getIdentifier(), segue);
    }

    public Segue getSegueWithIdentifier(String identifier) {
        return mSegues.get(identifier);
    }

    public boolean hasSegueWithIdentifier(String identifier) {
        return mSegues.containsKey(identifier);
    }

    public void setProperty(String field, Object value) {
        mProperties.put(field, value);
    }

    public Object getProperty(String field) {
        // Returns null both for an absent field and for one stored with a null value.
        return mProperties.get(field);
    }

    @Override
    public String toString() {
        return String.format("<Scene identifier=%s, activity=%s, properties=%s>", mIdentifier, mActivity, mProperties);
    }
}
