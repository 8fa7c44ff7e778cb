/*
 * Screen that lists the log and imagecache folders found under the shared storage directory, runs
 * the storage migration and returns the outcome to the caller. The start button shows a progress
 * dialog and checks the write permission. Once the permission is granted, a MigrationTaskRunner
 * job runs, and its finish callback ends the activity with folder flags or an error message. The
 * runner lives in RetainedState, which survives configuration changes, so a recreated activity
 * reattaches its listener and shows the dialog again.
 */
package com.gmail.aosoan.ciisaa.externalstorage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ViewIds;
import app.dialog.ProgressDialogHelper;
import app.helpers.AssetTextReader;
import app.helpers.PermissionUtil;
import app.helpers.ThemeUtil;
import app.job.Job;
import storage.StoragePaths;

import com.gmail.aosoan.ciisaa.ui.activity.MyBaseActivity;
import com.gmail.aosoan.util.AoLog;

import java.io.File;

public class ScopedStorageMigrationActivity extends MyBaseActivity
{
	private ProgressDialogHelper progressDialog;
	/**
	 * Survives configuration changes; migration is non-null from startMigration until
	 * onMigrationResult.
	 */
	private RetainedState retainedState;
	/**
	 * Null unless that folder exists as a directory under the shared base; set by locateFolders.
	 */
	private File logDir;
	private File imageCacheDir;

	private final View.OnClickListener retryListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			retry();
		}
	};

	private final MigrationTaskRunner.MigrationListener migrationListener = new MigrationTaskRunner.MigrationListener()
	{
		@Override
		public void onProgress(Job job)
		{
		}

		@Override
		public void onFinished(Job job)
		{
			onMigrationResult(job);
		}
	};

	@Override
	protected int getLayoutId() { return AnimIds.activity_scoped_storage_migration; }

	@Override
	protected int getActivityThemeResId() { return ThemeUtil.chooseForTheme(StyleIds.activity_theme, StyleIds.activity_theme_alt); }

	@Override
	protected void onCreate(Bundle state)
	{
		AoLog.logDebug("ENTERED");
		super.onCreate(state);

		// This is non-null after a configuration change, when it holds the previous instance's
		// RetainedState, so a running migration is kept.
		Object prevState = getLastCustomNonConfigurationInstance();
		retainedState = (prevState == null) ? new RetainedState()
			: (RetainedState) prevState;

		locateFolders();

		setTitle(ResourceIds.migration_title);
		TextView tv = (TextView) findViewById(ViewIds.message_text);
		tv.setText(Html.fromHtml(buildMessageHtml()));
		Button btn = (Button) findViewById(ViewIds.start_button);
		btn.setOnClickListener(retryListener);

		// Reattaches to a migration started by the previous instance, whose onDestroy removed the
		// old listener.
		MigrationTaskRunner migration = retainedState.migration;
		if (migration != null) {
			migration.addListener(migrationListener);
		}
		progressDialog = new ProgressDialogHelper(this, ResourceIds.migration_progress);
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onResume()
	{
		AoLog.logDebug("ENTERED");
		super.onResume();
		// After recreation during a migration, this shows again the dialog that onPause dismissed.
		if (retainedState.migration != null) {
			if (!progressDialog.isWaiting()) {
				progressDialog.show();
			}
		}
	}

	@Override
	protected void onPause()
	{
		AoLog.logDebug("ENTERED finishing=" + isFinishing());
		progressDialog.dismiss();
		super.onPause();
		AoLog.logDebug("EXITING");
	}

	/**
	 * Removes this instance's listener from the runner; the runner itself stays in retainedState.
	 */
	@Override
	protected void onDestroy()
	{
		boolean finishing = isFinishing();
		MigrationTaskRunner migration = retainedState.migration;
		if (migration != null) {
			migration.removeListener(migrationListener);
		}
		super.onDestroy();
		AoLog.logDebug("EXITING finishing=" + finishing);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return retainedState;
	}

	private void startMigration()
	{
		Job job = MigrationTaskRunner.createJob(new MigrationResultHolder());
		// The runner is stored before it starts, so a recreation during the run can find it.
		retainedState.migration = new MigrationTaskRunner();
		retainedState.migration.addListener(migrationListener);
		retainedState.migration.start(job);
		progressDialog.showDelayed(0L);
	}

	private void checkStoragePermission()
	{
		if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			startMigration();
		}
		else {
			String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
			// Request code 1 is matched in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, permissions, 1);
		}
	}

	/**
	 * A null result means success: RESULT_OK with the folder flags under "folders". Otherwise it
	 * returns RESULT_FIRST_USER with "error_message" holding the error header, a "---" line and
	 * the detail.
	 */
	private void finishWithResult(String result)
	{
		Intent data;
		int resultCode;
		if (result == null) {
			int folders = foldersFlags();
			data = new Intent();
			data.putExtra("folders", folders);
			resultCode = RESULT_OK;
		}
		else {
			String msg = getString(ResourceIds.migration_error) + '\n' + "---";
			msg += '\n' + result;
			data = new Intent();
			data.putExtra("error_message", msg);
			resultCode = Activity.RESULT_FIRST_USER;
		}
		setResult(resultCode, data);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Fills the asset template's two %s slots: a message chosen by which folders exist, then one
	 * bulleted line per folder path. With only the log folder, for example, it uses
	 * migration_folder_log and one line.
	 */
	private String buildMessageHtml()
	{
		int foldersMsgId = 0;
		if (logDir != null && imageCacheDir != null) {
			foldersMsgId = ResourceIds.migration_folders_both;
		}
		else if (logDir != null) {
			foldersMsgId = ResourceIds.migration_folder_log;
		}
		else if (imageCacheDir != null) {
			foldersMsgId = ResourceIds.migration_folder_imagecache;
		}
		String foldersMsg = getString(foldersMsgId);
		String str = "";
		if (logDir != null) {
			str += String.format("<b>■</b>%s<br>", logDir.getAbsolutePath());
		}
		if (imageCacheDir != null) {
			str += String.format("<b>■</b>%s<br>", imageCacheDir.getAbsolutePath());
		}
		Context ctx = this;
		String msg = AssetTextReader.readAssetText(ctx, "scoped_storage_migration/scoped_storage_migration.html");
		msg = String.format(msg, foldersMsg, str);
		return msg;
	}

	private void locateFolders()
	{
		logDir = null;
		imageCacheDir = null;

		File sharedBaseDir = StoragePaths.getSharedDir();

		File dir = new File(sharedBaseDir, "log");
		if (dir.isDirectory()) {
			logDir = dir;
		}
		dir = new File(sharedBaseDir, "imagecache");
		if (dir.isDirectory()) {
			imageCacheDir = dir;
		}
	}

	/**
	 * Bit 1 marks the log folder and bit 2 the image cache, so both give 3 and neither gives 0.
	 */
	private int foldersFlags()
	{
		int result = 0;
		if (logDir != null) result |= 1;
		if (imageCacheDir != null) result |= 2;
		return result;
	}

	/**
	 * The dialog shows at once. The permission check runs later from the view's message queue,
	 * after this click handler returns.
	 */
	private void retry()
	{
		progressDialog.showDelayed(0L);
		contentView.post(new Runnable()
		{
			@Override
			public void run()
			{
				checkStoragePermission();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		if (requestCode == 1) {
			onPermissionResult(results);
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, results);
		}
	}

	private void onPermissionResult(int[] results)
	{
		// An empty results array counts as denied and ends the activity with an error.
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			startMigration();
		}
		else {
			finishWithResult(getString(ResourceIds.storage_permission_denied));
		}
	}

	/**
	 * Clearing migration first stops onResume from showing the dialog again. A null result leaves
	 * the screen open so the start button can retry.
	 */
	private void onMigrationResult(Job job)
	{
		progressDialog.dismiss();
		retainedState.migration = null;
		MigrationResultHolder owner = (MigrationResultHolder) job.getOwner();
		MigrationResultHolder.MigrationResult result = owner.getResult();
		if (result == null) {
			AoLog.logDebug("result == null");
			return;
		}
		finishWithResult(result.message);
	}

	/**
	 * Back is ignored, so the user can't leave this screen with the back key.
	 */
	@Override
	public void onBackPressed()
	{
		// do nothing.
	}

	private static class RetainedState
	{
		MigrationTaskRunner migration;
	}
}
