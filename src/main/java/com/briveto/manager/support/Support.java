/*
 * Static helpers shared across the app: window and status-bar changes, screen and bar measurements
 * that feed keyboard-height detection, main-thread scheduling through one Handler, reflective
 * method calls, and lookup of layout and styleable resources by class name. Custom views call
 * customViewInit from their constructors; it finds a layout from the class name, inflates it into
 * the view, then reads a styleable array of the same name if one exists. Activity layouts are
 * found by the same naming scheme. Failed lookups are rethrown as RuntimeException naming the
 * class, except a missing styleable, which is skipped.
 */
package com.briveto.manager.support;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.briveto.manager.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Support {

    /**
     * One Handler on the main looper backs run, runAfter and cancel, so cancel also removes
     * runnables queued by the other two.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Generated resource classes whose fields are searched by name through reflection.
     */
    private static Class R_LAYOUT = R.layout.class;
    private static Class R_STYLEABLE = R.styleable.class;

    protected Support() { }

    // WINDOW/VIEW SUPPORT

    public static void transparentStatusBar(Window w) {
        // setSystemUiVisibility sets the whole flag set, so this call clears any other system UI
        // flags already applied.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void hideStatusBar(Window w) {
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static void underlineTextView(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * A view's context may be wrapped, so the chain of base contexts is walked until an Activity
     * appears; null if none does.
     */
    public static Activity getActivity(View view) {

        Context context = view.getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }

        return null;
    }

    public static float displayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int fullScreenWidth(Context context, int padding) {

        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Converts padding from dp to pixels with rounding and subtracts the total once. Example:
        // 1080 px wide, density 2.0, padding 16 gives 16*2.0+0.5=32.5, cast to 32, result 1048.
        return width - (int) ((padding * displayDensity(context)) + 0.5f);
    }

    public static int statusBarHeight(Context context) {

        int out = 0;

        // getIdentifier returns 0 when the platform has no such dimension, leaving the height at
        // 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            out = context.getResources().getDimensionPixelSize(resourceId);
        }

        return out;
    }

    public static int navigationBarHeight(Context context) {

        int out = 0;

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // A navigation bar height is counted only when the device has neither a permanent menu key
        // nor a back key; otherwise the result stays 0.
        if (! hasMenuKey && ! hasBackKey) {

            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                out = context.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return out;
    }

    public static Rect windowVisibleDisplayFrame(Activity activity) {

        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        return rect;
    }

    public static int keyboardHeight(Activity activity, View rootLayout) {

        int navBarH = Support.navigationBarHeight(activity);
        int statusBarH = Support.statusBarHeight(activity);
        Rect windowFrame = Support.windowVisibleDisplayFrame(activity);

        // Whatever part of the root view's height is not status bar, navigation bar or visible
        // frame is taken as keyboard. Example: root 1920, status 72, nav 144, visible 1704 gives
        // 0; a keyboard shrinking the visible frame to 904 gives 800.
        return rootLayout.getRootView().getHeight() - (statusBarH + navBarH + windowFrame.height());
    }

    public static void hideKeyboard(Activity activity) {

        // Without a focused view there is no window token, so nothing happens; after hiding, focus
        // is cleared so the field stops holding it.
        View view = activity.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    // INVOKE/CALL

    public static void run(Runnable run) {
        MAIN_HANDLER.post(run);
    }

    public static void runAfter(long delay, Runnable run) {
        MAIN_HANDLER.postDelayed(run, delay);
    }

    public static void cancel(Runnable run) {
        MAIN_HANDLER.removeCallbacks(run);
    }

    public static void invoke(Object receiver, String method) {

        try {
            // getMethod finds only public methods, inherited ones included; a missing method,
            // access failure or exception thrown by the method itself all surface as one
            // RuntimeException.
            Method m = receiver.getClass().getMethod(method);
            m.invoke(receiver);

        } catch (Exception ex) {
            throw new RuntimeException("invoke failed: receiver=" + receiver.getClass().getSimpleName() + ", method=" + method, ex);
        }
    }

    public static void invoke(Object receiver, String method, Class param, Object arg) {

        try {
            // The parameter class must match the declared type exactly, so a method taking int
            // needs int.class, not Integer.class.
            Method m = receiver.getClass().getMethod(method, param);
            m.invoke(receiver, arg);

        } catch (Exception ex) {
            throw new RuntimeException("invoke failed: receiver=" + receiver.getClass().getSimpleName() + ", method=" + method, ex);
        }
    }

    public static void invoke(Object receiver, String method, Class[] params, Object[] args) {

        try {
            Method m = receiver.getClass().getMethod(method, params);
            m.invoke(receiver, args);

        } catch (Exception ex) {
            throw new RuntimeException("invoke failed: receiver=" + receiver.getClass().getSimpleName() + ", method=" + method, ex);
        }
    }

    // CUSTOM VIEW

    private static Field layoutFieldForViewClass(Class c) {

        String lowerPrefixed = null;
        String lower = c.getSimpleName().toLowerCase();

        try {
            lowerPrefixed = "view_" + lower;
            return R_LAYOUT.getDeclaredField(lowerPrefixed);

        } catch (Exception ex) {

            if (lower.endsWith("view")) {
                lower = lower.substring(0, lower.length()-4);
            }

            try {
                lowerPrefixed = "view_" + lower;
                return R_LAYOUT.getDeclaredField(lowerPrefixed);

            } catch (Exception ex2) {
                throw new RuntimeException("custom view inflate failed: " + c.getSimpleName(), ex);
            }
        }
    }

    public static void customViewInit(CustomViewI customView, Context context, AttributeSet attrs) {

        // inflate layout

        try {

            Field f = layoutFieldForViewClass(customView.getClass());

            // With the custom view passed as root the inflated children are attached to it, and
            // the returned view is that root.
            View view = View.inflate(context, f.getInt(null), (ViewGroup) customView);

            customView.viewInflated(view);

        } catch (Exception ex) {
            throw new RuntimeException("custom view inflate failed: " + customView.getClass().getSimpleName(), ex);
        }

        // handle styleable attributes

        try {

            // The styleable array must be named exactly like the simple class name, case kept;
            // when it is missing, getDeclaredField throws and loadAttributes is never called.
            Field f = R_STYLEABLE.getDeclaredField(customView.getClass().getSimpleName());
            if (f != null) {

                int[] ids = (int[]) f.get(null);
                // Zero default style attribute and resource, so only the XML attributes and the
                // theme supply values; the finally block recycles the array even if loadAttributes
                // throws.
                TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ids, 0, 0);

                try {
                    customView.loadAttributes(a);
                } finally {
                    a.recycle();
                }
            }

        } catch (NoSuchFieldException | IllegalAccessException ex) {
            // no problem, the view just doesn't have a styleable definition
        }
    }

    public static String getString(TypedArray a, int index, String defValue) {
        // getString gives null for an attribute that is absent, which is replaced by the default.
        String out = a.getString(index);
        return out == null ? defValue : out;
    }

    // LAYOUT SUPPORT

    public static LayoutInflater inflator(Context context) {

        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private static Field layoutFieldForActivityClass(Class c) {

        // Strips a trailing activity and adds the activity_ prefix. Example: NoNetworkActivity
        // becomes nonetwork, looked up as activity_nonetwork.
        String lower = c.getSimpleName().toLowerCase();
        if (lower.endsWith("activity"))
            lower = lower.substring(0, lower.length() - "activity".length());

        try {
            String lowerPrefixed = "activity_" + lower;
            return R_LAYOUT.getDeclaredField(lowerPrefixed);

        } catch (Exception ex) {
            throw new RuntimeException("could not find activity layout: " + c.getSimpleName(), ex);
        }
    }

    public static int getLayout(Activity activity) {

        try {
            Field f = layoutFieldForActivityClass(activity.getClass());
            // Reads the static int id from the field; null stands for no instance.
            return f.getInt(null);

        } catch (Exception ex) {
            throw new RuntimeException("could not find activity layout: " + activity.getClass().getSimpleName(), ex);
        }
    }
}
