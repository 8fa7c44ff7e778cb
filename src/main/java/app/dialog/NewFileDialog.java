/*
 * Asks for a new file name under a base directory and rejects any name that already exists there,
 * showing a toast instead.
 */
package app.dialog;

import android.content.Context;
import android.widget.Toast;

import app.base.ResourceIds;

import java.io.File;

/**
 * 新建文件对话框
 */
class NewFileDialog extends TextInputDialog {
	/**
	 * 父路径
	 */
	private final String basePath;

	NewFileDialog(
			Context context, int themeId, OnInputResultListener listener
			, InputState state, int titleId, String basePath) {
		super(context, themeId, listener, state, titleId, ResourceIds.new_file_prompt);

		// The trailing separator lets plain concatenation build the child path, e.g. "/sdcard"
		// becomes "/sdcard/", so "a.txt" gives "/sdcard/a.txt".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		this.basePath = basePath;
	}//-------------------------------------------------------------

	@Override
	protected boolean validate(String inputText) {
		String path = basePath + inputText;
		File file = new File(path);

		// An existing file or directory returns false, so the confirm step never reaches the
		// listener.
		if (file.exists()) {
			// 文件已经存在
			Context context = getContext();

			Toast.makeText(context, context.getString(ResourceIds.file_exists),
					Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	} // end of validate() override -----------------------------
} // end of NewFileDialog class -------------------------------------
