/*
 * Watches for and hides the soft keyboard. addKeyboardToggleListener turns the window-inset passes
 * of an activity's decor view into one callback per change between shown and hidden.
 * forceCloseKeyboard hides the keyboard for the window that a given view is attached to.
 */
package com.zalvirio.chatgpt.UtilityClasses;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class KeyboardUtils {
    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    //Tells the listener each time the soft keyboard shows or hides, from the window insets of the activity
    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        // A one-element array lets the lambda keep state between inset passes. It starts false, so
        // a first pass with the keyboard hidden calls nothing.
        boolean[] wasVisible = {false};
        // This sets the decor view's single inset listener, so it replaces any listener that was
        // set there before.
        ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(), (view, insets) -> {
            boolean isVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            if (isVisible != wasVisible[0]) {
                wasVisible[0] = isVisible;
                listener.onToggleSoftKeyboard(isVisible);
            }
            // Handing the insets to the view's default handling keeps the normal inset layout
            // working.
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
    }
    public static void forceCloseKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
