/*
 * Base dialog with one text field, an optional title and message, and OK and cancel buttons,
 * reporting through OnInputResultListener. onCreate settles the InputState (the one given, a
 * default from createState, or values restored from the saved bundle), fills the field with its
 * text and wires the listeners. Every edit re-runs isInputValid to enable or disable OK. Pressing
 * OK runs the validate hook, and only on success hands the listener the initial and the entered
 * text. Cancel, by button or by a cancel event, hands it nulls. Subclasses override validate,
 * isInputValid or createState to change these rules.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.R;

import app.base.AnimIds;
import app.base.ViewIds;
import app.util.DefaultChecks;

/**
 * 提供输入框的基础提示框。
 */
public abstract class TextInputDialog extends BaseDialog {
    /**
     * Prefix for saved-state keys; combined with the nested class name it yields keys such as
     * "TextInputDialog.InputState.initText".
     */
    private static final String TAG_PREFIX = TextInputDialog.class.getSimpleName() + ".";

    /**
     * 输入结果回调
     */
    public interface OnInputResultListener {
        /**
         * 结果回调。取消时文本内容为null。
         *
         * @param requestCode 请求码
         * @param initText    初始化文本
         * @param text        更改后文本
         */
        void onResult(int requestCode, String initText, String text);
    } // end of OnInputResultListener interface ---------------------

    /**
     * 对话框的瞬态数据
     */
    public static class InputState {
        private static final String TAG = TAG_PREFIX + InputState.class.getSimpleName() + ".";
        /**
         * 文本的键名
         */
        private static final String KEY_TEXT = TAG + "initText";

        /**
         * 文本
         */
        String text;

        /**
         * 构造函数
         */
        public InputState(String text) {
            // Text put into the field on creation and passed back as initText when OK succeeds.
            this.text = text;
        }//-----------------------------------------------------------

        /**
         * 默认构造函数，用于手动还原。
         */
        private InputState() {
        }//-----------------------------------------------------------

        /**
         * 还原数据
         */
        void restoreState(Bundle bundle) {
            // Overwrites text with the saved value; Bundle.getString yields null when the key is
            // absent.
            text = bundle.getString(KEY_TEXT);
        }//-----------------------------------------------------------

        /**
         * 保存数据
         */
        void saveState(Bundle bundle) {
            bundle.putString(KEY_TEXT, text);
        }//-----------------------------------------------------------
    }

    /**
     * 输入结果回调接口
     */
    private final OnInputResultListener resultListener;
    /**
     * 瞬态数据
     */
    private InputState state;

    /**
     * 标题
     */
    private final String title;

    /**
     * 提示文本
     */
    private final String message;

    /**
     * 输入文本框
     */
    protected EditText inputField;

    /**
     * 确定按钮
     */
    private Button okButton;

    /**
     * 是否允许空输入
     */
    private boolean allowEmpty;

    /**
     * 构造函数
     *
     * @param context        上下文对象
     * @param resId          弹窗主题
     * @param resultListener 输入结果回调函数
     * @param state          状态合集值
     * @param title          标题资源ID
     * @param message        文本提示资源ID
     */
    public TextInputDialog(Context context, int resId, OnInputResultListener resultListener,
                           InputState state, int title, int message) {
        // Resolves the title and message resource IDs to strings at once, then delegates to the
        // string constructor.
        this(context, resId, resultListener, state, context.getString(title), context.getString(message));
    }//-----------------------------------------------------------------

    /**
     * 构造函数
     *
     * @param context        上下文对象
     * @param resId          弹窗主题
     * @param resultListener 输入结果回调函数
     * @param state          状态合集值
     * @param title          标题字符串
     * @param message        文本提示字符串
     */
    public TextInputDialog(Context context, int resId, OnInputResultListener resultListener,
                           InputState state, String title, String message) {
        super(context, resId);

        this.resultListener = resultListener;
        this.state = state;
        this.title = title;
        this.message = message;
    }//-----------------------------------------------------------------

    /**
     * 取消事件回调
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface p1) {
            // A cancel event on the dialog reports nulls, the same as the cancel button.
            notifyCancel();
        } // end of onCancel() ---------------------------------
    };

    @Override
    protected int getLayoutResId() {
        return AnimIds.text_input_dialog;
    }//-------------------------------------------------------------

    @Override
    protected void setupWindow() {
        super.setupWindow();
        // 如果没有标题，则不显示标题栏。
        if (!DefaultChecks.isEmpty(title)) {
            setTitle(title);
        } else {
            supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        }
    }

    private void updateOkButton() {
        // OK is enabled exactly when isInputValid accepts the current field text.
        boolean enabled = isInputValid(inputField.getText().toString());
        okButton.setEnabled(enabled);
    }//-----------------------------------------------------------------

    /**
     * Notify callback of cancel
     */
    private void notifyCancel() {
        // Both text arguments are null on cancel; that is how a listener tells cancel from
        // confirm. requestCode comes from the base dialog.
        resultListener.onResult(requestCode, null, null);
    }//-----------------------------------------------------------------

    /**
     * Notify callback of confirm
     */
    private void notifyConfirm() {
        String text = inputField.getText().toString();
        // A rejecting validate ends this click without calling the listener.
        if (!validate(text)) {
            return;
        }
        // initText is the text the dialog started with, so the listener can compare it with the
        // edited text.
        resultListener.onResult(requestCode, state.text, text);
    }//-------------------------------------------------------------

    /**
     * Validate the input result.
     *
     * @param inputText input result
     * @return is success
     */
    protected boolean validate(String inputText) {
        return true;
    }//-------------------------------------------------------------

    /**
     * 创建默认瞬态数据
     */
    protected InputState createState() {
        return new InputState();
    }//-------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If not given, use default.
        if (state == null) {
            // A default state is made first so a saved bundle always has an object to restore
            // into.
            state = createState();
        }

        // Then try restore.
        if (savedInstanceState != null) {
            // Saved values override those of the state passed to the constructor.
            state.restoreState(savedInstanceState);
        }

        setOnCancelListener(cancelListener);

        if (!DefaultChecks.isEmpty(title)) {
            // Enable multi-line title.
            TextView title = (TextView) findViewById(R.id.title);
            // The title view is looked up by the androidx R id and may be missing from the layout,
            // hence the null check.
            if (title != null) {
                title.setSingleLine(false);
            }
        } // end if - title not empty

        TextView messageView = findViewById(ViewIds.message_text);
        if (!DefaultChecks.isEmpty(message)) {
            messageView.setText(message);
        } else {
            // Remove message area to save space.
            messageView.setVisibility(View.GONE);
        }
        inputField = findViewById(ViewIds.input_text);
        inputField.setText(state.text);

        // Set cursor to last.
        inputField.setSelection(inputField.getText().length());
        // The watcher is attached only after setText: attached earlier, the initial text change
        // would call updateOkButton while okButton is still null.
        inputField.addTextChangedListener(textWatcher);

        this.okButton = findViewById(ViewIds.ok_button);
        okButton.setOnClickListener(clickListener);
        okButton.setEnabled(false);

        View button = findViewById(ViewIds.cancel_button);
        button.setOnClickListener(clickListener);

        // Replaces the disabled default with the real state for the initial text, e.g. enabled for
        // "notes.txt", disabled for an empty field unless empty input is allowed.
        updateOkButton();
    }// end of onCreate() override ------------------------------------

    /**
     * 文本变化监听器
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
            // do nothing
        }//-----------------------------------------------------------

        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            // do nothing
        }//-----------------------------------------------------------

        @Override
        public void afterTextChanged(Editable p1) {
            // Runs after every edit so OK tracks the text as it changes.
            updateOkButton();
        }//-----------------------------------------------------------
    };

    /**
     * The onClick event for button views.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            // Both buttons share this listener; the view id picks confirm or cancel, and any other
            // id is ignored.
            int id = p1.getId();
            // check - for the OK button
            if (id == ViewIds.ok_button) {
                notifyConfirm();
            } else if (id == ViewIds.cancel_button) {
                notifyCancel();
            }
        }//-----------------------------------------------------------
    };

    /**
     * 保存对话框状态。
     *
     * @return saved value
     */
    @Override
    public Bundle onSaveInstanceState() {
        // The base dialog's bundle is extended with the state's key rather than replaced.
        Bundle outState = super.onSaveInstanceState();
        state.saveState(outState);
        return outState;
    }

    /**
     * 设置是否允许空输入
     *
     * @param allowEmpty 是否允许
     */
    public void setAllowEmpty(boolean allowEmpty) {
        // Read by isInputValid the next time OK's state is refreshed; the flag starts false.
        this.allowEmpty = allowEmpty;
    }//-----------------------------------------------------------------

    /**
     * 获取该输入内容是否有效
     *
     * @param inputText 输入内容
     * @return 是否有效
     */
    protected boolean isInputValid(String inputText) {
        // Text that isBlank accepts is rejected even when allowEmpty is set; empty text passes
        // only with allowEmpty, e.g. "" gives false by default and true after setAllowEmpty(true).
        int length = inputText.length();

        // 有内容时，内容不可以只是空字符；不允许空输入时，内容长度必须大于0
        if (length > 0) {
            if (DefaultChecks.isBlank(inputText)) {
                return false;
            }
        }

        return allowEmpty || length > 0;
    }
}
