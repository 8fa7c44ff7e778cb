/*
 * Moves focus among a root view's focusables in response to D-pad keys: moveFocusByKeyCode maps a
 * key code to a focus direction, and moveFocus picks the target by its position in
 * root.getFocusables, not by screen position. It returns true only after requesting focus on a
 * view; a null focused view, another key, an empty list or a focused view missing from the list
 * all return false.
 */
package widget.focus;

import android.view.KeyEvent;
import android.view.View;

import java.util.List;

public abstract class FocusFinder {
    /**
     * Left and right step through the focusables with wrap-around;
     * up and down only wrap from one end of the list to the other.
     */
    static boolean moveFocus(View root, View focused, int direction) {
        if (null == focused) {
            return false;
        }

        // Rejects any other direction value before the focusables are queried.
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_UP
                && direction != View.FOCUS_RIGHT && direction != View.FOCUS_DOWN) {
            return false;
        }

        List<View> views = root.getFocusables(direction);
        int size = views.size();
        if (size == 0) {
            return false;
        }

        // A focused view not among this direction's focusables yields -1 and ends the move.
        int index = views.indexOf(focused);
        if (index < 0) {
            return false;
        }

        switch (direction) {
            // With 4 focusables at index 3, right gives 4, which wraps to 0.
            case View.FOCUS_RIGHT:
                index++;
                if (index >= size) {
                    index = 0;
                }
                break;
            // From index 0, left gives -1, which wraps to size minus 1.
            case View.FOCUS_LEFT:
                index--;
                if (index < 0) {
                    index = size - 1;
                }
                break;
            case View.FOCUS_UP:
                // Up moves only from the first item, to the last; from index 2 of 4 it sets -1 and
                // returns false.
                if (index == 0) {
                    index = size - 1;
                } else {
                    index = -1;
                }
                break;
            case View.FOCUS_DOWN:
                // Down moves only from the last item to the first; any other index sets -1.
                if (index == size - 1) {
                    index = 0;
                } else {
                    index = -1;
                }
                break;
            default:
                index = -1;
                break;
        }

        if (index < 0) {
            return false;
        }

        // True reports that focus was requested, whatever requestFocus returns.
        views.get(index).requestFocus();
        return true;
    }

    public static boolean moveFocusByKeyCode(View root, View focused, int keyCode) {
        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = View.FOCUS_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = View.FOCUS_DOWN;
                break;
            default:
                direction = -1;
                break;
        }

        // Any key other than the four D-pad arrows maps to -1 and returns false without touching
        // focus.
        if (direction < 0) {
            return false;
        }

        return moveFocus(root, focused, direction);
    }
}
