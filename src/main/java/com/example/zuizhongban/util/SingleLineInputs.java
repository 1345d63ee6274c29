/*
 * Chains single-line EditText fields so that Enter moves focus to the next id in the given order,
 * and on the last field clears focus and hides the soft keyboard. Each field gets an editor-action
 * listener for IME Next/Done and Enter sent that way, plus a key listener for hardware Enter. Both
 * consume Enter and call advance only on key up, or once for an IME action with no key event.
 */
package com.example.zuizhongban.util;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Makes Enter advance between single-line fields, or close the keyboard at the last one. */
public final class SingleLineInputs {
    private SingleLineInputs() {
    }

    public static void bind(Activity activity, int... fieldIds) {
        for (int i = 0; i < fieldIds.length; i++) {
            EditText current = activity.findViewById(fieldIds[i]);
            // next is null for the last field, which advance takes as the signal to close the
            // keyboard.
            EditText next = i + 1 < fieldIds.length ? activity.findViewById(fieldIds[i + 1]) : null;

            current.setOnEditorActionListener((view, actionId, event) -> {
                // Next and Done both count, whatever IME option the field declares.
                boolean enter = actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && isEnter(event.getKeyCode()));
                if (!enter) {
                    return false;
                }
                // Advance once: on key up, or directly for an IME action without a key event.
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    advance(current, next);
                }
                // Key down is consumed as well, so the press is not handled anywhere else.
                return true;
            });

            current.setOnKeyListener((view, keyCode, event) -> {
                if (!isEnter(keyCode)) {
                    return false;
                }
                // Advancing only on key up keeps one press from moving focus twice.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    advance(current, next);
                }
                return true;
            });
        }
    }

    private static void advance(EditText current, EditText next) {
        if (next != null) {
            next.requestFocus();
        } else {
            // The field loses focus first, and then the window token of that same field is used to
            // hide the keyboard.
            current.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)
                    current.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(current.getWindowToken(), 0);
        }
    }

    private static boolean isEnter(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
