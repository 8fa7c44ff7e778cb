package app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * 进度对话框辅助器
 */
public class ProgressDialogHelper {
	/**
	 * 取消回调
	 */
	public interface CancelCallback {
		/**
		 * 取消时回调
		 */
		void onCancel();
	} // end of CancelCallback interface -------------------------

	private final Activity activity;
	/**
	 * 是否可以取消
	 */
	private boolean cancelable = true;
	/**
	 * 延时
	 */
	private final Handler handler = new Handler();
	/**
	 * 显示状态，未显示且在等待显示状态为true
	 */
	private boolean pending;
	/**
	 * 进度对话框
	 */
	private ProgressDialog progressDialog;
	private String message;

	/**
	 * 取消回调
	 */
	private CancelCallback listener;

	/**
	 * 构造函数
	 *
	 * @param activity Activity
	 * @param messageId 提示字符串资源
	 */
	public ProgressDialogHelper(Activity activity, int messageId) {
		this.activity = activity;
		this.message = activity.getString(messageId);
	}//-------------------------------------------------------------

	/**
	 * Runs after the delay; does nothing when cancelled in the meantime and creates no dialog once
	 * the Activity is finishing.
	 */
	private final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			if (!pending) return;
			pending = false;
			// Showing a dialog on a finishing Activity can fail with a window error.
			if (activity.isFinishing()) {
				return;
			}
			ProgressDialog dialog = createDialog();
			dialog.show();
		} // end of run() --------------------------------------
	};

	/**
	 * 对话框取消事件
	 */
	private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface p1) {
			if (listener != null) {
				listener.onCancel();
			}
		} // end of onCancel() ----------------------------------
	};

	/**
	 * 创建对话框
	 *
	 * @return 进度对话框
	 */
	private ProgressDialog createDialog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		// The cancel callback is attached only while cancelable, so a non-cancelable dialog never
		// reports cancel.
		if (cancelable) progressDialog.setOnCancelListener(cancelListener);
		return progressDialog;
	}//-------------------------------------------------------------

	/**
	 * 关闭进度对话框和等待显示对话框
	 */
	public void dismiss() {
		pending = false;
		// Removing the pending Runnable keeps a delayed show from appearing after dismiss.
		handler.removeCallbacks(showRunnable);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}//-------------------------------------------------------------

	/**
	 * 获取等待状态
	 *
	 * @return 延时未显示进度状态
	 */
	public boolean isWaiting() {
		return pending;
	}//-------------------------------------------------------------

	/**
	 * 显示进度对话框
	 *
	 * @param delayMillis 延时（毫秒）
	 */
	public void showDelayed(long delayMillis) {
		// A second call while waiting keeps the first delay instead of restarting it.
		if (pending) return;

		// Nothing is scheduled while a dialog is already showing.
		if (progressDialog == null || !progressDialog.isShowing()) {
			handler.postDelayed(showRunnable, delayMillis);
			pending = true;
		} // end if - not showing dialog
	}//-------------------------------------------------------------

	/**
	 * 设置可否取消。
	 *
	 * @param cancelable 是否可以取消
	 */
	public void setCancelable(boolean cancelable) {
		// Takes effect only for dialogs created after this call.
		this.cancelable = cancelable;
	}//-------------------------------------------------------------

	/**
	 * 更改提示字符串
	 *
	 * @param message 提示字符串
	 */
	public void setMessage(String message) {
		this.message = message;

		if (progressDialog != null) {
			progressDialog.setMessage(message);
		}
	}//-------------------------------------------------------------

	/**
	 * 设置取消回调
	 *
	 * @param listener 回调
	 */
	public void setCancelListener(CancelCallback listener) {
		this.listener = listener;
	}//-------------------------------------------------------------

	/**
	 * 立即显示进度对话框
	 */
	public void show() {
		// Cancels any delayed show so two dialogs are not created; an earlier dialog is
		// dismissed before its reference is replaced.
		pending = false;
		handler.removeCallbacks(showRunnable);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		createDialog().show();
	} // end of show() ------------------------------------------
} // end of ProgressDialogHelper class -----------------------------
