/*
 * Builds and shows AlertDialogs on the theme wrapper from ThemeUtil, mostly through the Activity
 * managed-dialog calls showDialog and removeDialog. A DialogQueue stores DialogParams under
 * integer ids and can be written to and read from a Bundle, so the params survive activity
 * recreation. The show methods store params in the queue and then ask the activity to show that
 * id. The build methods turn stored params into an OK-only or positive/negative dialog whose
 * listeners drop the dialog from both the activity and the queue when it closes. showMessage skips
 * the queue and shows a plain, unmanaged dialog directly.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import app.base.ResourceIds;
import app.helpers.ThemeUtil;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class DialogUtils {

    public interface ChoiceCallback {

        void onChoice(int dialogId, boolean choice);
    }

    public static class DialogParams implements Parcelable {

        /**
         * Fields are read in exactly the order writeToParcel writes them. Changing one side
         * without the other would shift every later field.
         */
        private DialogParams(final Parcel source) {
            dialogId = source.readInt();
            iconResId = source.readInt();
            title = source.readString();
            message = source.readString();
            positiveText = source.readString();
            negativeText = source.readString();
        }

        /**
         * Private, so params are built only by the helpers in this class.
         */
        private DialogParams() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(dialogId);
            dest.writeInt(iconResId);
            dest.writeString(title);
            dest.writeString(message);
            dest.writeString(positiveText);
            dest.writeString(negativeText);
        }

        int dialogId;

        int iconResId;

        String title;

        String message;

        String positiveText;

        String negativeText;

        public static final Parcelable.Creator<DialogParams> CREATOR = 
            new Parcelable.Creator<DialogParams>() {

                public DialogParams createFromParcel(final Parcel source) {
                    return new DialogParams(source);
                }

                public DialogParams[] newArray(final int size) {
                    return new DialogParams[size];
                }
        };
    }

    /**
     * Holds pending dialog params and hands out ids that cycle through the inclusive range
     * minId..maxId. It can be saved to and rebuilt from a Bundle.
     */
    public static class DialogQueue {

        private int minId;

        private int maxId;

        private int nextId;

        private ArrayList params;

        private static final String keyPrefix = tagPrefix + DialogQueue.class.getSimpleName() + ".";

        private static final String minIdKey = keyPrefix + "minDialogId";

        private static final String maxIdKey = keyPrefix + "maxDialogId";

        private static final String nextIdKey = keyPrefix + "nextDialogId";

        private static final String paramsKey = keyPrefix + "paramsList";

        public DialogQueue(final int minId, final int maxId) {
            this.minId = minId;
            this.maxId = maxId;
            nextId = minId;
            params = new ArrayList();
        }

        /**
         * Used only by fromBundle, which fills every field itself.
         */
        private DialogQueue() {
        }

        /**
         * Rebuilds the queue from keys written by saveToBundle. A bundle without those keys yields
         * zero ids and a null list, so later add or remove calls would fail.
         */
        public static DialogQueue fromBundle(final Bundle source) {
            final DialogQueue q = new DialogQueue();
            q.minId = source.getInt(minIdKey);
            q.maxId = source.getInt(maxIdKey);
            q.nextId = source.getInt(nextIdKey);
            q.params = source.getParcelableArrayList(paramsKey);
            return q;
        }

        /**
         * Removing first keeps at most one entry per id, so a reused id replaces the older params
         * instead of shadowing them.
         */
        public void add(final DialogParams p) {
            removeById(p.dialogId);
            params.add(p);
        }

        /**
         * Linear scan returning the first match, or null when the id is not queued.
         */
        public DialogParams findById(final int id) {
            for (final Iterator i = params.iterator(); i.hasNext();) {
                final DialogParams p = (DialogParams)i.next();
                if (p.dialogId == id) {
                    return p;
                }
            }
            return null;
        }

        /**
         * Returns the current id and advances, wrapping past maxId. For example, with min 100 and
         * max 102, calls return 100, 101, 102, 100. An id may therefore come round again while
         * older params still use it; add then replaces them.
         */
        public int nextDialogId() {
            final int i = nextId;
            nextId = i + 1;
            if (nextId > maxId) {
                nextId = minId;
            }
            return i;
        }

        public void saveToBundle(final Bundle dest) {
            dest.putInt(minIdKey, minId);
            dest.putInt(maxIdKey, maxId);
            dest.putInt(nextIdKey, nextId);
            dest.putParcelableArrayList(paramsKey, params);
        }

        /**
         * Iterates backwards so removing index i never shifts an element that is still to be
         * visited. Every entry with the id is removed, not just the first.
         */
        public void removeById(final int id) {
            final ArrayList a = params;
            for (int i = a.size() - 1; i >= 0; i--) {
                final DialogParams p = (DialogParams)a.get(i);
                if (p.dialogId == id) {
                    a.remove(i);
                }
            }
        }
    }
    
    /**
     * Closes an OK-only dialog. A button press and a cancel both end in the same cleanup.
     */
    private static class DismissListener implements android.content.DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        DismissListener(final Activity activity, final DialogParams params, final DialogQueue queue) {
            this.activity = activity;
            this.params = params;
            this.queue = queue;
        }

        /**
         * removeDialog drops the activity's cached instance, so a later showDialog with the same
         * id builds anew. Removing the params stops them from being rebuilt after recreation.
         */
        private void dismiss() {
            activity.removeDialog(params.dialogId);
            queue.removeById(params.dialogId);
        }

        public void onCancel(final DialogInterface dialog) {
            dismiss();
        }

        public void onClick(final DialogInterface dialog, final int which) {
            dismiss();
        }

        private final Activity activity;

        private final DialogParams params;

        private final DialogQueue queue;
    }

    /**
     * Closes a two-button dialog and reports which way the user chose.
     */
    private static class ChoiceListener implements android.content.DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        ChoiceListener(
                final Activity activity,
                final DialogParams params,
                final DialogQueue queue,
                final ChoiceCallback callback) {
            this.activity = activity;
            this.params = params;
            this.queue = queue;
            this.callback = callback;
        }

        /**
         * Cleanup runs before the callback, so the callback may reuse the same id for a new
         * dialog.
         */
        private void finish(final boolean choice) {
            activity.removeDialog(params.dialogId);
            queue.removeById(params.dialogId);
            callback.onChoice(params.dialogId, choice);
        }

        public void onCancel(final DialogInterface dialog) {
            // Back or an outside tap counts as a negative answer, indistinguishable from the
            // negative button.
            finish(false);
        }

        public void onClick(final DialogInterface dialog, final int which) {
            // -1 is the positive button
            finish(which == -1);
        }

        private final Activity activity;

        private final DialogParams params;

        private final DialogQueue queue;

        private final ChoiceCallback callback;
    }

    /**
     * Builds a single-button dialog from queued params. Both the button and cancelling dismiss
     * through the listener.
     */
    public static Dialog buildOkDialog(
            final Activity activity,
            final DialogParams params,
            final DialogQueue queue) {
        DismissListener listener = new DismissListener(activity, params, queue);
        Context initialDlgContext = ThemeUtil.withThemeWrapper(activity);
        final AlertDialog.Builder builder = new AlertDialog.Builder(initialDlgContext);

        final int iconId = ThemeAttrs.resolveThemeAttr(initialDlgContext, params.iconResId);
        
        // Sets an icon only when resolving iconResId gives a non-zero resource; a null title
        // likewise leaves the title unset.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        String title = params.title;
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(params.message);
        builder.setPositiveButton(params.positiveText, listener);
        builder.setOnCancelListener(listener);
        return builder.create();
    }

    /**
     * Same build as buildOkDialog plus a negative button. Both buttons and cancel share one
     * ChoiceListener, which tells them apart by the which value.
     */
    public static Dialog buildChoiceDialog(
            final Activity activity,
            final DialogParams params,
            final DialogQueue queue,
            final ChoiceCallback callback) {
        
        ChoiceListener listener = new ChoiceListener(activity, params, queue, callback);
        Context initialDlgContext = ThemeUtil.withThemeWrapper(activity);
        final AlertDialog.Builder builder = new AlertDialog.Builder(initialDlgContext);
        final int iconId = ThemeAttrs.resolveThemeAttr(initialDlgContext, params.iconResId);
        
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        String title = params.title;
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(params.message);
        builder.setPositiveButton(params.positiveText, listener);
        builder.setNegativeButton(params.negativeText, listener);
        builder.setOnCancelListener(listener);
        return builder.create();
    }

    /**
     * Takes the id from the queue's cycle. A titleResId of zero or less means no title, and a
     * positiveTextResId of zero or less falls back to the platform OK string.
     */
    public static void showQueuedDialog(final Activity activity,
            final DialogQueue queue,
            final int iconResId,
            final int titleResId,
            final String message,
            final int positiveTextResId) {
        
        final DialogParams p = new DialogParams();
        p.dialogId = queue.nextDialogId();
        p.iconResId = iconResId;
        if (titleResId > 0) {
            p.title = activity.getString(titleResId);
        }
        p.message = message;
        p.positiveText = activity.getString(
            positiveTextResId > 0 ? positiveTextResId : android.R.string.ok);
        queue.add(p);
        activity.showDialog(p.dialogId);
    }

    /**
     * Unlike the queued helpers, this dialog is not tracked by id, so nothing recreates it after
     * the activity is rebuilt. The null button listener leaves the button to its default dismiss.
     */
    public static void showMessage(
            final Context context,
            final int iconResId,
            final int titleResId,
            final String message,
            final int positiveTextResId) {
        
        Context initialDlgContext = ThemeUtil.withThemeWrapper(context);
        final AlertDialog.Builder builder = new AlertDialog.Builder(initialDlgContext);

        final int iconId = ThemeAttrs.resolveThemeAttr(initialDlgContext, iconResId);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        
        if (titleResId > 0) {
            builder.setTitle(initialDlgContext.getString(titleResId));
        }
        builder.setMessage(message);
        builder.setPositiveButton(
                initialDlgContext.getString(positiveTextResId > 0 ? positiveTextResId : android.R.string.ok), null);
        
        builder.create().show();
    }

    /**
     * Uses the platform OK and Cancel strings. The caller supplies dialogId here, unlike
     * showQueuedDialog, so it must pick an id that fits how the dialog will be built.
     */
    public static void showOkCancelDialog(
            final Activity activity,
            final int dialogId,
            final DialogQueue queue,
            final int iconResId,
            final int titleResId,
            final String message) {
        showOkCancelDialogRes(
                activity,
                dialogId,
                queue,
                iconResId,
                titleResId,
                message,
                android.R.string.ok,
                android.R.string.cancel);
    }

    public static void showOkCancelDialogRes(
            final Activity activity,
            final int dialogId,
            final DialogQueue queue,
            final int iconResId,
            final int titleResId,
            final String message,
            final int positiveTextResId,
            final int negativeTextResId) {
        
        showOkCancelDialogText(
                activity,
                dialogId,
                queue,
                iconResId,
                titleResId,
                message,
                activity.getString(positiveTextResId),
                activity.getString(negativeTextResId));
    }

    /**
     * Final step of the OK/Cancel chain: stores params, replacing any with the same id, then asks
     * the activity to show that id.
     */
    public static void showOkCancelDialogText(
            final Activity activity,
            final int dialogId,
            final DialogQueue queue,
            final int iconResId,
            final int titleResId,
            final String message,
            final String positiveText,
            final String negativeText) {
        
        final DialogParams p = new DialogParams();
        p.dialogId = dialogId;
        p.iconResId = iconResId;
        if (titleResId > 0) {
            p.title = activity.getString(titleResId);
        }
        p.message = message;
        p.positiveText = positiveText;
        p.negativeText = negativeText;
        queue.add(p);
        activity.showDialog(p.dialogId);
    }

    public static void showErrorMessage(final Context context, final String message) {
        // Error and info messages differ only in the icon value and the title resource passed on.
        showMessage(context, 1,
                ResourceIds.ERROR_TITLE, message, ResourceIds.OK);
    }

    public static void showInfoMessage(final Context context, final String message) {
        showMessage(context, 0,
                ResourceIds.INFO_TITLE, message, ResourceIds.OK);
    }

    private final static String tagPrefix = DialogUtils.class.getSimpleName() + ".";
}
