/*
 * Keeps one static, app-wide stack of scenes and moves between them by starting each scene's
 * activity class. A forward move records its transition on the current top entry, pushes the new
 * scene, registers it by identifier and starts its activity with that identifier as an extra; the
 * started activity then recovers its Scene through getScene. An unwind looks back down the stack
 * for a scene whose activity class accepts the action, pops every entry above it and the entry
 * itself, then presents that scene again with CLEAR_TOP and the reverse of its recorded
 * transition. Unwind acceptance comes from per-class handlers and per-class action sets registered
 * beforehand.
 */
package com.briveto.manager.nav;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import com.briveto.manager.BMActivity;
import com.briveto.manager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Navigation {

    private static final boolean DEBUG = false;
    private static final String EXTRA_SCENE = "scene";

    /**
     * Asked before the registered action set; returning true claims the unwind for that scene.
     */
    public static interface UnwindHandler {
        public boolean canPerformUnwind(Scene scene, String unwind);
    }

    /**
     * The last element is the top (the scene now on screen); each entry also remembers how it was
     * left.
     */
    private static List<StackInfo> mStack = new ArrayList<StackInfo>(50);

    /**
     * Maps an identifier to its scene so getScene can turn the intent extra back into a Scene.
     */
    private static Map<String, Scene> mSceneHash = new HashMap<String, Scene>(50);
    /**
     * Both maps are keyed by activity class, so every scene sharing a class shares its
     * registrations.
     */
    private static Map<Class, Set<String>> mUnwinds = new HashMap<Class, Set<String>>(50);
    private static Map<Class, UnwindHandler> mUnwindHandlers = new HashMap<Class, UnwindHandler>(50);

    /**
     * Set only by getScene, when the lookup succeeds.
     */
    private static Activity mCurrentActivity;
    private static Scene mCurrentScene;

    private Navigation() {}

    // PRESENT STORYBOARD

    public static void presentStoryboard(Storyboard storyboard, Activity activity) {
        presentScene(storyboard.getInitialScene(), storyboard.getTransition(), activity, false);
    }

    // PRESENT SCENE

    public static void presentScene(Scene scene, Transition transition, Activity activity) {
        presentScene(scene, transition, activity, false);
    }

    /**
     * Drops the top entry and re-presents the one below it; the stack must hold at least two
     * entries, since index size-2 is read directly.
     */
    public static void unwindToPreviousScene(Activity activity) {
        performUnwind(null, activity);
    }

    private static void presentScene(Scene scene, Transition transition, Activity activity, boolean unwind) {

        // Only forward moves record the transition, so unwinding back here can play it reversed.
        // Example: A presents B with PUSH, so A's entry stores PUSH and a later unwind to A uses
        // PUSH_REVERSE.
        if (!unwind) {
            if (mStack.size() > 0) {
                StackInfo stackInfo = mStack.get(mStack.size() - 1);
                stackInfo.outTransition = transition;
            }
        }

        mCurrentScene = scene;

        mSceneHash.put(scene.getIdentifier(), scene);

        // On an unwind the target entry was already removed, so this re-adds it on top with a
        // fresh entry whose outTransition is null until the next forward move.
        mStack.add(new StackInfo(mCurrentScene));

        Bundle extras = new Bundle();
        extras.putString(EXTRA_SCENE, scene.getIdentifier());

        Intent intent = new Intent(activity, scene.getActivity());
        intent.putExtras(extras);

        // Finishes activities above an existing instance of the target class in the task instead
        // of stacking a new copy on top.
        if (unwind) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Bundle options = null;
        // A transition with no case, such as NATIVE, gives null options, so startActivity uses the
        // default animation.
        ActivityOptions option = getActivityTransitionOptions(activity, transition);

        if (option != null)
            options = option.toBundle();

        activity.startActivity(intent, options);
    }

    /**
     * Returns null when the intent has no extras or the identifier is unknown; only a successful
     * lookup marks this activity as current.
     */
    public static Scene getScene(Activity activity) {

        Scene out = null;

        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {

            out = mSceneHash.get(extras.getString(EXTRA_SCENE));

            if (out != null) {
                mCurrentActivity = activity;
            }
        }

        return out;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static Scene getCurrentScene() {
        return mStack.size() == 0 ? null : mStack.get(mStack.size() - 1).scene;
    }

    public static Scene getPreviousScene() {
        return mStack.size() < 2 ? null : mStack.get(mStack.size() - 2).scene;
    }

    // PERFORM SEGUE

    public static void performSegueWithIdentifier(String identifier, BMActivity activity) {

        // An identifier missing from the scene's segues throws rather than returning quietly.
        Scene scene = activity.getScene();

        Segue segue = scene.getSegueWithIdentifier(identifier);
        if (segue == null) {
            throw new RuntimeException("Failed to find segue with identifier: " + identifier);
        }

        // Only Unwind overrides isUnwind to true, so the cast holds for any segue taking this
        // branch.
        if (segue.isUnwind()) {
            performUnwind((Unwind) segue, activity);

        } else {
            presentScene(segue.getDestination(), segue.getTransition(), activity, false);
        }
    }

    private static void performUnwind(Unwind unwind, Activity activity) {

        StackInfo stackInfo = null;
        int index = -1;

        if (unwind != null) {
            String action = unwind.getAction();

            // Starts below the top, since the top is the scene performing the unwind, and the
            // nearest match wins. Example: stack [A,B,C,D] with A and C both accepting, so C at
            // index 2 is chosen.
            for (int i = mStack.size() - 2; i >= 0; i--) {
                stackInfo = mStack.get(i);
                if (canHandleUnwind(stackInfo.scene, action)) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                throw new RuntimeException("Failed to find scene to handle unwind: " + action);
            }

        } else {
            index = mStack.size() - 2;
            stackInfo = mStack.get(index);
        }

        // Removes from the top down to the target, inclusive. Example: stack [A,B,C,D] with index
        // 1 leaves [A], and presentScene then pushes B, giving [A,B].
        for (int i = (mStack.size() - 1); i >= index; i--) {
            mStack.remove(i);
        }

        presentScene(stackInfo.scene, stackInfo.outTransition.reverse(), activity, true);
    }

    public static void setUnwinds(Class aClass, String... unwinds) {
        // Replaces any earlier set for the class; repeated actions collapse into one.
        mUnwinds.put(aClass, new HashSet<String>(Arrays.asList(unwinds)));
    }

    public static void setUnwindHandler(Class aClass, UnwindHandler handle) {
        mUnwindHandlers.put(aClass, handle);
    }

    private static boolean canHandleUnwind(Scene scene, String unwind) {

        boolean out;

        // A handler that declines does not block the fallback; the registered action set is still
        // checked.
        UnwindHandler handle = mUnwindHandlers.get(scene.getActivity());
        if (handle != null && handle.canPerformUnwind(scene, unwind)) {
            out = true;
        } else {
            Set<String> unwinds = mUnwinds.get(scene.getActivity());
            out = unwinds == null ? false : unwinds.contains(unwind);
        }

        return out;
    }

    // TRANSITION

    public static ActivityOptions getActivityTransitionOptions(Activity activity, Transition transition) {

        ActivityOptions options = null;

        // A null transition throws NullPointerException at this switch.
        switch (transition) {

            case NONE:
                options = getNoTransitionOptions(activity);
                break;

            case PUSH:
                options = getPushEnterTransitionOptions(activity);
                break;

            case PUSH_REVERSE:
                options = getPushExitTransitionOptions(activity);
                break;

            case COVER_VERTICAL:
                options = getCoverVerticalEnterTransitionOptions(activity);
                break;

            case COVER_VERTICAL_REVERSE:
                options = getCoverVerticalExitTransitionOptions(activity);
                break;
        }

        return options;
    }

    public static ActivityOptions getNoTransitionOptions(Activity activity) {
        // Zero resource ids for both enter and exit mean no animation.
        return ActivityOptions.makeCustomAnimation(activity, 0, 0);
    }

    public static ActivityOptions getPushEnterTransitionOptions(Activity activity) {
        // The first resource animates the incoming activity and the second the outgoing one; the
        // reverse variants mirror the directions.
        return ActivityOptions.makeCustomAnimation(activity, R.anim.slide_from_right, R.anim.slide_to_left);
    }

    public static ActivityOptions getPushExitTransitionOptions(Activity activity) {
        return ActivityOptions.makeCustomAnimation(activity, R.anim.slide_from_left, R.anim.slide_to_right);
    }

    public static ActivityOptions getCoverVerticalEnterTransitionOptions(Activity activity) {
        return ActivityOptions.makeCustomAnimation(activity, R.anim.slide_from_bottom, R.anim.anim_donothing);
    }

    public static ActivityOptions getCoverVerticalExitTransitionOptions(Activity activity) {
        return ActivityOptions.makeCustomAnimation(activity, R.anim.anim_donothing, R.anim.slide_to_bottom);
    }

    // INNER CLASS

    private static class StackInfo {

        private Scene scene;
        /**
         * Null until another scene is presented on top of this entry.
         */
        private Transition outTransition;

        private StackInfo(Scene scene) {
            this.scene = scene;
        }

        @Override
        public String toString() {
            return String.format("<StackInfo scene=%s, outTransition=%s>", scene, outTransition);
        }
    }
}
