/*
 * Base for the app's dialogs. onCreate runs setupWindow, then inflates the subclass's layout, and
 * that makes onContentChanged store the layout root in contentView. That root is used for D-pad
 * focus movement and is passed to ViewHelper when the dialog stops. Each dialog keeps a fixed
 * request code that callers use to tell dialogs apart and that is packed into permission request
 * codes.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;

import app.base.StyleIds;
import app.helpers.ThemeUtil;
import app.helpers.ViewHelper;
import widget.focus.FocusFinder;

public abstract class BaseDialog extends AppCompatDialog {
    protected View contentView;
    protected final int requestCode;

    /**
     * A theme of 0 means none was given. ThemeUtil then picks one of the two dialog styles
     * according to the context's background.
     */
    private static int resolveTheme(Context context, int theme) {
        if (theme != 0)
            return theme;
        return ThemeUtil.chooseByBackground(context, StyleIds.dialog_theme, StyleIds.dialog_theme_alt);
    }

    public BaseDialog(Context context, int requestCode) {
        this(context, 0, requestCode);
    }

    public BaseDialog(Context context, int theme, int requestCode) {
        super(context, resolveTheme(context, theme));
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    protected abstract int getLayoutResId();

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Do nothing.
    }

    /**
     * Example: dialog code 3 and request code 5 give (3 << 16) | 5 = 196613. The low 16 bits hold
     * the inner code only while it is below 65536.
     */
    public void requestPermissions(String[] permissions, int requestCode) {
        // The dialog's own request code goes into the upper 16 bits.
        ActivityCompat.requestPermissions(getOwnerActivity(), permissions, (getRequestCode() << 16) | requestCode);
    }

    /**
     * This runs before setContentView in onCreate, so subclasses can still request window features
     * here.
     */
    protected void setupWindow() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Setting the content view calls back into this method, so contentView is the root of the
        // layout just inflated. It stays null until then.
        contentView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(getLayoutResId());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // If FocusFinder moved focus, the key is consumed. Otherwise it falls through to
                // the default dialog handling.
                if (FocusFinder.moveFocusByKeyCode(contentView, getCurrentFocus(), keyCode)) {
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        ViewHelper.clearDrawableCallbacks(contentView);
        super.onStop();
    }
}
