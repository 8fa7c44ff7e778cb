/*
 * An activity that lets the user choose which of four data sets (log, NG data, post data, search
 * data) go into a session file, then picks an output location and runs the export as a background
 * job. Pressing OK picks a file: the system create-document picker on Android Q and later, or the
 * in-app FileChooserDialog before that. Either result saves the choices through ExportSettings and
 * posts startExport. startExport builds one entry per checked set, wraps them with the output in
 * an ImportTask and runs it through an ImportJob while a progress dialog is shown. taskListener
 * routes progress and the final result back. The running job sits in RetainedState, which is
 * handed to the next instance on a configuration change; the listener is removed in onDestroy and
 * attached again in bindListeners.
 */
package com.gmail.aosoan.ciisaa.session;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.gmail.aosoan.forum.post.PostDirectory;
import com.gmail.aosoan.colortheme.pref.ThemeStorage;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseActivity;
import com.gmail.aosoan.util.AoLog;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ViewIds;

import app.cache.LogDirectory;
import app.dialog.FileChooserDialog;
import app.dialog.ProgressDialogHelper;
import app.dialog.DialogUtils;
import app.helpers.ThemeUtil;
import app.job.Job;
import app.util.NullSafe;

import search.SearchUtils;

import storage2.AndroidVersion;
import storage2.FileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SessionExportActivity extends MyBaseActivity
{
    /**
     * Loaded from preferences in each onCreate; written back only when a file or URI has been
     * chosen.
     */
    private ExportSettings settings;

    private CheckBox logCheckBox;
    private CheckBox ngCheckBox;
    private CheckBox postCheckBox;
    private CheckBox searchCheckBox;
    private Button exportButton;
    private ProgressDialogHelper progressHelper;
    /**
     * Comes from the previous instance after a configuration change; task is non-null only while
     * an export is running.
     */
    private RetainedState state;

    /**
     * Any checkbox change recomputes whether export is possible.
     */
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateExportButton();
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            final int id = v.getId();
            if(id == ViewIds.okButton) {
                chooseOutputFile();
            } else if(id == ViewIds.cancelButton) {
                finishActivity();
            }
        }
    };

    /**
     * Cancelling the progress dialog cancels the running job, if there is one.
     */
    private final ProgressDialogHelper.CancelCallback cancelListener = new ProgressDialogHelper.CancelCallback() {
        @Override
        public void onCancel() {
            cancelExportTask();
        }
    };

    private final ImportJob.ImportJobListener taskListener = new ImportJob.ImportJobListener() {
        @Override
        public void onProgress(Job job)
        {
            updateProgress(job);
        }

        @Override
        public void onFinished(Job job)
        {
            handleTaskResult(job);
        }
    };

    /**
     * Must run after the views, state and progressHelper are set, which is why onCreate calls it
     * last.
     */
    private void bindListeners()
    {
        logCheckBox.setOnCheckedChangeListener(checkChangeListener);
        ngCheckBox.setOnCheckedChangeListener(checkChangeListener);
        postCheckBox.setOnCheckedChangeListener(checkChangeListener);
        searchCheckBox.setOnCheckedChangeListener(checkChangeListener);

        exportButton.setOnClickListener(clickListener);
        Button cancelButton = (Button)this.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(clickListener);

        // Attaches to a job carried over from a previous instance, so its progress and result
        // reach this activity.
        if (state.task != null) state.task.addListener(taskListener);

        progressHelper.setCancelListener(cancelListener);
    }

    private void chooseOutputFile()
    {
        pickOutputFile();
    }

    private void cancelExportTask()
    {
        if(state.task != null) state.task.cancel();
    }

    private void finishActivity()
    {
        finish();
    }

    /**
     * Copies the checkbox states into settings; it is called right before settings.save so the
     * saved choices match the screen.
     */
    private void storeSelections()
    {
        settings.logEnabled = logCheckBox.isChecked();
        settings.ngDataEnabled = ngCheckBox.isChecked();
        settings.postDataEnabled = postCheckBox.isChecked();
        settings.searchDataEnabled = searchCheckBox.isChecked();
    }

    private void restoreCheckBoxes()
    {
        logCheckBox.setChecked(settings.logEnabled);
        ngCheckBox.setChecked(settings.ngDataEnabled);
        postCheckBox.setChecked(settings.postDataEnabled);
        searchCheckBox.setChecked(settings.searchDataEnabled);
    }

    private void updateExportButton()
    {
        // At least one set must be checked: with all four unchecked, export is disabled.
        boolean enabled = logCheckBox.isChecked()
                || ngCheckBox.isChecked() || postCheckBox.isChecked()
                || searchCheckBox.isChecked();
        exportButton.setEnabled(enabled);
    }

    private void startExport()
    {
        // Entries are added in a fixed order (log, NG, post, search), and only for the enabled
        // sets.
        List sinks = new ArrayList<>();
        if(settings.logEnabled) sinks.add(LogDirectory.createSessionEntry());
        if(settings.ngDataEnabled) sinks.add(ThemeStorage.createSessionEntry());
        if(settings.postDataEnabled) sinks.add(PostDirectory.createSessionEntry());
        if(settings.searchDataEnabled) sinks.add(SearchUtils.createSessionEntry());

        // A picked URI takes priority; on Android versions before Q, load leaves outputUri null,
        // so the path in outputFile is used.
        FileSource output = settings.outputUri != null
                ? new FileSource(settings.outputUri)
                : new FileSource(settings.outputFile);
        ImportTask task = new ImportTask(sinks, output);

        Job job = ImportJob.createJob(task);

        // A new job is made for each export, and the listener is attached before start so every
        // callback of this job reaches the activity.
        state.task = new ImportJob();
        state.task.addListener(taskListener);
        state.task.start(job);

        progressHelper.showDelayed(0L);
    }

    private void handleTaskResult(Job job)
    {
        // Clearing task stops onResume from showing progress again and makes cancel a no-op.
        progressHelper.dismiss();
        state.task = null;
        String message;

        // On a cancel only a toast is shown and the activity stays open.
        if(job.isCanceled()) {
            message = getString(ResourceIds.exportCanceled);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            // A non-null message in the outcome means failure: an error dialog is queued and the
            // activity stays open for another try. Success shows a toast and finishes the
            // activity. A null outcome is only logged.
            final ImportTask.ImportOutcome result = ((ImportTask)job.getOwner()).getOutcome();
            if(result != null) {
                if(result.message != null) {
                    DialogUtils.showQueuedDialog(this,
                            dialogState,
                            1, ResourceIds.errorTitle,
                            result.message,
                            ResourceIds.errorDialogButton);
                } else {
                    message = getString(ResourceIds.exportCompleted);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                AoLog.logDebug("result == null");
            }
        }
    }

    private String defaultFileName()
    {
        // The default name is the localized base name with ".csn" added.
        return getString(ResourceIds.defaultSessionFileName) + ".csn";
    }

    private void pickOutputFile()
    {
        // Android Q and later use the system document picker; older versions use the in-app file
        // chooser dialog.
        if(AndroidVersion.isAtLeastQ()) {
            launchCreateDocument();
        } else {
            showOutputFileDialog();
        }
    }

    private void launchCreateDocument()
    {
        // The code 1 must match the check in onActivityResult.
        final int requestCode = 1;

        String fileName = defaultFileName();
        String legacyPath = settings.outputFile;
        // A stored name is reused as the suggested title, and ".csn" is added when it has no dot.
        // For example, "/sdcard/backup" becomes "backup", then "backup.csn"; "backup.old" stays as
        // it is.
        if(!legacyPath.isEmpty()) {
            fileName = new File(legacyPath).getName();
            if(!fileName.contains(".")) fileName += ".csn";
        }
        Uri initialUri = settings.outputUri;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        if(initialUri != null) {
            // The last picked URI, if any, is passed as the picker's starting location.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }

        startActivityForResult(intent, requestCode);
    }

    private void showOutputFileDialog()
    {
        String defaultName = defaultFileName();
        String defaultDir = null;
        String legacyPath = settings.outputFile;

        // A stored path is split into directory and name: "/a/b/x.csn" gives "/a/b" and "x.csn".
        // With no stored path the directory stays null and the default name is used.
        if(!legacyPath.isEmpty()) {
            File file = new File(legacyPath);
            defaultDir = file.getParent();
            defaultName = file.getName();
        }

        final String[] EXTENSIONS = { ".csn" };
        FileChooserDialog.FileChooserState state = new FileChooserDialog.FileChooserState(1,
                defaultDir,
                defaultName,
                EXTENSIONS);
        // The chooser state is stored before showDialog(1), because showDialog leads to
        // onCreateDialog and createFileDialog, which takes it back out under the same key.
        lifecycleHelper.put("selectOutputSessionFileDlgContents", state);

        showDialog(1);
    }

    private Dialog createFileDialog(int id)
    {
        String title = getString(ResourceIds.selectOutputFileTitle);
        FileChooserDialog.OnPathSelectedListener fileListener = new FileChooserDialog.OnPathSelectedListener() {
            @Override
            public void onResult(int id, String path)
            {
                onFileChosen(id, path);
            }
        };
        // take removes the state stored by showOutputFileDialog; the key must match the one used
        // there.
        FileChooserDialog.FileChooserState state = (FileChooserDialog.FileChooserState)lifecycleHelper.take("selectOutputSessionFileDlgContents");

        FileChooserDialog dialog = new FileChooserDialog(this, id,
                title,
                fileListener,
                state);
        dialog.setOkButtonText(getString(android.R.string.ok));
        // The chooser asks before replacing an existing file.
        dialog.setConfirmOverwrite(true);
        return dialog;
    }

    private void updateProgress(Job job)
    {
        // A progress of "42" gives the exporting text followed by "(42%)".
        String percent = job.getProgress().getPercentText();
        String msg = getString(ResourceIds.exporting) + "(" + percent + "%)";
        progressHelper.setMessage(msg);
    }

    private void onFileChosen(int id, String path)
    {
        // The managed dialog is removed so the next showDialog builds a new one from the new
        // state. A null path means nothing was chosen.
        removeDialog(id);
        if(path == null) return;

        // Only the path is updated here; outputUri keeps its value.
        settings.outputFile = path;
        storeSelections();
        settings.save(this);
        // Posting runs startExport on a later turn of the main looper, after this dialog callback
        // has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                startExport();
            }
        });
    }

    private void onUriPicked(Uri uri)
    {
        if(uri == null) return;
        // On the URI path, outputFile holds the document's display name, which
        // launchCreateDocument later offers as the suggested file name.
        settings.outputFile = FileSource.queryDisplayName(uri);
        settings.outputUri = uri;
        storeSelections();
        settings.save(this);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                startExport();
            }
        });
    }

    @Override
    protected int getLayoutId()
    {
        return AnimIds.sessionExportActivity;
    }

    @Override
    protected int getActivityThemeResId()
    {
        return ThemeUtil.chooseForTheme(StyleIds.sessionExportTheme, StyleIds.sessionExportThemeAlt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AoLog.logDebug("ENTERED requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a missing intent gives a null URI, and onUriPicked then returns
        // without exporting.
        if(requestCode == 1) {
            Uri uri = (resultCode == Activity.RESULT_OK && data != null)
                    ? data.getData()
                    : null;
            onUriPicked(uri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AoLog.logDebug("ENTERED");
        super.onCreate(savedInstanceState);

        // Reuses the state the previous instance returned from
        // onRetainCustomNonConfigurationInstance, so a running job survives rotation; otherwise it
        // starts empty.
        Object retainedState = getLastCustomNonConfigurationInstance();
        state = (retainedState != null) ? (RetainedState)retainedState : new RetainedState();

        setTitle(ResourceIds.sessionExportTitle);

        logCheckBox = (CheckBox)this.findViewById(ViewIds.exportLogCheck);
        ngCheckBox = (CheckBox)this.findViewById(ViewIds.exportNgDataCheck);
        postCheckBox = (CheckBox)this.findViewById(ViewIds.exportPostDataCheck);
        searchCheckBox = (CheckBox)this.findViewById(ViewIds.exportSearchDataCheck);

        exportButton = (Button)this.findViewById(ViewIds.okButton);

        settings = new ExportSettings();
        settings.load(this);

        // Settings are applied to the boxes only on a fresh start; after recreation the boxes keep
        // the checked state Android restored for them.
        if(savedInstanceState == null) {
            restoreCheckBoxes();
        }

        updateExportButton();

        // Created before bindListeners, which sets its cancel callback.
        progressHelper = new ProgressDialogHelper(this, ResourceIds.exporting);

        bindListeners();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if(id == 1) return createFileDialog(id);
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        final boolean finishing = isFinishing();
        // Only the listener is removed, so the job keeps running across a configuration change
        // without calling into a destroyed activity.
        if(state.task != null) state.task.removeListener(taskListener);

        super.onDestroy();

        AoLog.logDebug("EXITING finishing=" + finishing);
    }

    @Override
    protected void onPause()
    {
        final boolean finishing = isFinishing();
        AoLog.logDebug("ENTERED finishing=" + finishing);

        // The progress dialog is closed on every pause and shown again by onResume while a task
        // remains. The task is cancelled only when the activity is really finishing.
        progressHelper.dismiss();
        if(finishing && state.task != null) state.task.cancel();

        super.onPause();

        AoLog.logDebug("EXITING");
    }

    @Override
    protected void onResume()
    {
        AoLog.logDebug("ENTERED");
        super.onResume();

        // Progress is shown again only when a task is still running and the helper does not report
        // that it is already waiting.
        if(state.task != null && !progressHelper.isWaiting()) {
            progressHelper.show();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        return state;
    }

    /**
     * Keeps the edited values beside a snapshot of the last loaded or saved values, so save can
     * skip unchanged settings.
     */
    private static class ExportSettings
    {
        private static final String sharedKey = "SessionExport";
        private static final String keyOutputFile = "sessionOutputFile";
        private static final String keyOutputFileUri = "sessionOutputFileUri";
        private static final String keyLog = "log";
        private static final String keyNgData = "ngData";
        private static final String keyPostData = "postData";
        private static final String keySearchData = "searchData";

        String outputFile;
        Uri outputUri;
        boolean logEnabled;
        boolean ngDataEnabled;
        boolean postDataEnabled;
        boolean searchDataEnabled;

        String savedOutputFile;
        Uri savedOutputUri;
        boolean savedLog;
        boolean savedNgData;
        boolean savedPostData;
        boolean savedSearchData;

        void load(Context context)
        {
            SharedPreferences prefs = context.getSharedPreferences(sharedKey, Context.MODE_PRIVATE);
            outputFile = prefs.getString(keyOutputFile, "");
            outputUri = null;
            // A stored URI is read only on Android Q and later, so older versions always export to
            // a path.
            if(AndroidVersion.isAtLeastQ()) {
                String uriStr = prefs.getString(keyOutputFileUri, "");
                if(uriStr.length() > 0) outputUri = Uri.parse(uriStr);
            }
            // Every set defaults to true, so on first use all four boxes start checked.
            logEnabled = prefs.getBoolean(keyLog, true);
            ngDataEnabled = prefs.getBoolean(keyNgData, true);
            postDataEnabled = prefs.getBoolean(keyPostData, true);
            searchDataEnabled = prefs.getBoolean(keySearchData, true);
            saveSnapshot();
        }

        void save(Context context)
        {
            // Nothing is written when no field differs from the snapshot.
            if(!isChanged()) return;

            SharedPreferences.Editor edit = context.getSharedPreferences(sharedKey, Context.MODE_PRIVATE).edit();
            try {
                // The preferences are cleared before rewriting, so a null outputFile or outputUri
                // leaves its key absent.
                edit.clear();
                if(outputFile != null) edit.putString(keyOutputFile, outputFile);
                if(outputUri != null) edit.putString(keyOutputFileUri, outputUri.toString());
                edit.putBoolean(keyLog, logEnabled);
                edit.putBoolean(keyNgData, ngDataEnabled);
                edit.putBoolean(keyPostData, postDataEnabled);
                edit.putBoolean(keySearchData, searchDataEnabled);
            } finally {
                // commit sits in finally, so the values put so far are written even if a put
                // throws.
                edit.commit();
            }
            // The snapshot is refreshed after writing, so a second save with no edits writes
            // nothing.
            saveSnapshot();
        }

        private void saveSnapshot()
        {
            savedOutputFile = outputFile;
            savedOutputUri = outputUri;
            savedLog = logEnabled;
            savedNgData = ngDataEnabled;
            savedPostData = postDataEnabled;
            savedSearchData = searchDataEnabled;
        }

        boolean isChanged()
        {
            // Any difference in any of the six fields counts as a change.
            return !NullSafe.equal(savedOutputFile, outputFile)
                    || !NullSafe.equal(savedOutputUri, outputUri)
                    || savedLog != logEnabled
                    || savedNgData != ngDataEnabled
                    || savedPostData != postDataEnabled
                    || savedSearchData != searchDataEnabled;
        }
    }

    private static class RetainedState
    {
        /**
         * Non-null only while an export job is running.
         */
        ImportJob task;
    }
}
