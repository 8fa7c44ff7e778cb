/*
 * A background job that copies cached images to the destination described by a SaveRequest.
 * createTask makes one SaveWorker per Job. The worker's execute reads the SaveRequest that owns
 * the job and takes the document-tree route when treeUri is set, otherwise plain file paths under
 * dirPath. Each requested path is mapped to its cached copy through ImageCache and to a file name
 * through UrlUtil.rewriteHostPort. Failures are collected as newline-separated quoted names, and
 * the loop carries on to the next file. Both routes check for thread interruption between files
 * and end by storing a SaveResult with the saved count and error text on the request.
 */
package com.gmail.aosoan.download.sure;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.helpers.FileUtil;
import android.webkit.MimeTypeMap;
import app.helpers.UrlUtil;
import app.job.Job;
import app.job.Job2;
import app.job.Task;
import app.transfer.ImageCache;
import app.util.FileOps;

import com.gmail.aosoan.ciisaa.App;
import com.gmail.aosoan.util.AoLog;

import storage2.FileSource;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * SaveRequest を処理してファイルを保存するジョブ.
 */
class FileSaver extends Job2 {
    private static class SaveWorker extends Task {
        SaveWorker(Job source) {
            super(source);
        }

        public void abort() { }

        /**
         * dirPath is concatenated directly with the file name, so it must already end with a path
         * separator for the file to land inside that directory.
         */
        private void saveToFolder(SaveRequest request) throws InterruptedException {
            ImageCache imageCache = ImageCache.getInstance();
            String errors = "";
            int savedCount = 0;
            // The label lets the numbered-name search below skip straight to the next requested
            // path.
            files:
            for (Object pathObject : request.paths) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                String path = (String) pathObject;
                String origin = imageCache.getImagePath(path);
                final String fileName = UrlUtil.rewriteHostPort(path);
                String newPath = request.dirPath + fileName;
                // Without a cached copy there is nothing to copy, so the intended target path is
                // logged as an error.
                if (origin == null) {
                    errors = new StringBuilder().append(errors).append("\n'").append(newPath).append("'").toString();
                    continue;
                }
                // 同名のファイルがあれば, 同じ内容なら飛ばし, 違えば "(2)" などを付けた空き名を探す
                if (new File(newPath).exists()) {
                    boolean copyResult;
                    try {
                        copyResult = FileOps.filesEqualByPath(origin, newPath);
                    } catch (IOException e) {
                        AoLog.d(e.toString());
                        errors = new StringBuilder().append(errors).append("\n'").append(newPath).append("'").toString();
                        continue;
                    }
                    // Identical content already at the target counts as neither saved nor an
                    // error.
                    if (copyResult) continue;
                    // For "a.jpg" the tail is ".jpg" and the neck is "a", so the candidates run
                    // a(2).jpg, a(3).jpg and so on. The search stops at a name that does not exist
                    // or at one that already holds the same content.
                    int suffixIndex = fileName.lastIndexOf('.');
                    final String tail = fileName.substring(suffixIndex);
                    final String neck = fileName.substring(0, suffixIndex);
                    for (int i = 2; ; i++) {
                        newPath = new StringBuilder()
                                .append(request.dirPath)
                                .append(neck)
                                .append("(").append(i).append(")")
                                .append(tail)
                                .toString();
                        // The first free name ends the search, and newPath stays set to it for the
                        // copy below.
                        if (!new File(newPath).exists()) break;
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        try {
                            copyResult = FileOps.filesEqualByPath(origin, newPath);
                        } catch (IOException e) {
                            AoLog.d(e.toString());
                            errors = new StringBuilder().append(errors).append("\n'").append(newPath).append("'").toString();
                            continue files;
                        }
                        // A numbered file with the same content means this image is already there,
                        // so it is skipped without being counted.
                        if (copyResult) continue files;
                    }
                }
                // newPath is either the original target or the first free numbered name found
                // above.
                if (FileOps.tryCopyFile(origin, newPath)) {
                    savedCount++;
                } else {
                    errors = new StringBuilder().append(errors).append("\n'").append(newPath).append("'").toString();
                }
            }
            request.setResult(new SaveRequest.SaveResult(savedCount, errors));
        }

        /**
         * If dirFile is null, every requested path is recorded as an error and nothing is saved.
         */
        private void saveToDocumentTree(SaveRequest request) throws InterruptedException {
            ImageCache imageCache = ImageCache.getInstance();
            DocumentFile dirFile = DocumentFile.fromTreeUri(App.getInstance(), request.treeUri);
            String errors = "";
            int savedCount = 0;
            for(Object pathObject : request.paths) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                String path = (String) pathObject;
                String origin = imageCache.getImagePath(path);
                String fileName = UrlUtil.rewriteHostPort(path);
                // The error text is rebuilt for each file from the accumulated string. On this
                // route entries name only the file name, not a full path as in saveToFolder.
                final StringBuilder copyError = new StringBuilder().append(errors);
                boolean copyFileError = true;
                if (origin != null && dirFile != null) {
                    int suffixIndex = fileName.lastIndexOf('.');
                    // The MIME type is looked up from the lower-cased extension, without the dot.
                    final String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(suffixIndex + 1).toLowerCase(Locale.ENGLISH));
                    // A null from createFile, like a missing cache entry or an IOException, leaves
                    // copyFileError true, so the name is logged.
                    DocumentFile newFile = dirFile.createFile(fileType, fileName);
                    if (newFile != null) {
                        Uri uri = newFile.getUri();
                        try {
                            FileSource newFileSource = new FileSource(uri);
                            FileUtil.copyFileTo(origin, newFileSource);
                            savedCount++;
                            copyFileError = false;
                        } catch (IOException e) {
                            AoLog.d(e.toString());
                        }
                    }
                }
                if (copyFileError) {
                    copyError.append("\n'").append(fileName).append("'");
                }
                errors = copyError.toString();
            }
            request.setResult(new SaveRequest.SaveResult(savedCount, errors));
        }

        @Override
        public void execute() throws InterruptedException {
            Job job = getRequest();
            // The cast needs the job's owner to be a SaveRequest, as it is for jobs built by
            // createJob.
            SaveRequest request = (SaveRequest) job.getOwner();
            if (request.treeUri != null) {
                saveToDocumentTree(request);
            } else {
                saveToFolder(request);
            }
        }
    }

    /**
     * Listener base that gives onProgress an empty body, so subclasses implement only the other
     * JobListener callbacks.
     */
    abstract static class SaveCallback implements JobListener {
        public void onProgress(Job job) { }
    }

    /**
     * The request passed here is what execute later reads back through getOwner.
     */
    public static Job createJob(SaveRequest request) {
        return new Job(request);
    }

    @Override
    protected Task createTask(Job source) {
        return new SaveWorker(source);
    }

}
