/*
 * Callbacks customViewInit makes after inflating a view and reading its attributes.
 */
package com.briveto.manager.support;

import android.content.res.TypedArray;
import android.view.View;

interface CustomViewI {
    public void viewInflated(View view);
    public void loadAttributes(TypedArray attrs);
}
