/*
 * Static helpers for views and dialogs, built on Support and never instantiated. Search fields
 * report their full text after every edit and hide the keyboard on the IME search action.
 * onFirstLayoutChange runs a task once. showAlert builds and shows an AlertDialog whose buttons
 * call back into an AlertDialogListener, and the other alert methods are presets of it.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.briveto.manager.support.Support;

public final class UI extends Support {
    private UI() {
        super();
    }

    public interface SearchFieldListener {
        public void searchTextChanged(String searchText);
    }

    public static void setSearchFieldListener(final EditText searchField, final SearchFieldListener listener) {
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        Support.hideKeyboard(Support.getActivity(searchField));
                        break;
                }

                // Returning false leaves the action to the field's default handling after the
                // keyboard is hidden.
                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Reports the whole current text rather than the edited span, and skips the
                    // callback when no listener was given.
                    listener.searchTextChanged(searchField.getText().toString());
                }
            }
        });
    }

    public static void setFieldFocusable(EditText field, boolean focusable) {
        field.setFocusable(focusable);
        field.setFocusableInTouchMode(focusable);
    }

    public static void onFirstLayoutChange(final View view, final Runnable runnable) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // The listener is removed before running the task, so the task runs on the first
                // layout change only, even if it causes another layout.
                view.removeOnLayoutChangeListener(this);
                runnable.run();
            }
        });
    }

    /**
     * No-op base class, so callers override only the button they need.
     */
    public static class AlertDialogAdapter implements AlertDialogListener {
        @Override public void onNegativeButton() {}
        @Override public void onPositiveButton() {}
    }

    public interface AlertDialogListener {
        public void onNegativeButton();
        public void onPositiveButton();
    }

    public static AlertDialog showAlert(Context context, String title, String message, AlertDialogListener listener) {
        // Only the negative button is shown, labelled OK.
        return showAlert(context, title, message, "OK", null, listener);
    }

    public static AlertDialog showAlert(Context context, String title, String message, String negativeText, String positiveText,
          final AlertDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert);

        // A button is added only for non-null text; with a null listener the button still
        // dismisses the dialog but calls nothing.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText,
                    listener == null ? null :
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    listener.onNegativeButton();
                                }
                            }
            );
        }

        if (positiveText != null) {
            builder.setPositiveButton(positiveText,
                    listener == null ? null :
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    listener.onPositiveButton();
                                }
                            }
            );
        }

        // The dialog is shown here and returned so the caller can dismiss it.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showConfirmQuitAlert(Context context, String title, AlertDialogListener listener) {
        return showAlert(context, title, "Are you sure you want to quit?", "No", "Yes", listener);
    }

    /**
     * Cancel maps to the negative callback and Try Again to the positive one.
     */
    public static AlertDialog showRequestFailedAlert(Context context, AlertDialogListener listener) {
        return showAlert(context, "Request Failed", "We are having trouble connecting to the server. Please try again.", "Cancel", "Try Again", listener);
    }
}
