/*
 * Robolectric tests that build each dialog class on a bare Host activity, show it, drive its
 * widgets and check what its callback reported. The callbacks append to the shared results list,
 * so a test asserts on that list's contents and order, on widget state, or on the latest toast.
 * After each show or click the main looper is drained with idle(), because dialog work is posted
 * there and would not yet have run when the assertions read the views.
 */
package app.dialog;

import static app.base.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.base.FreshStart;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** The app's base activity, as the screens extend it. */
    public static class Host extends MyBaseActivity {
        /**
         * Gives the activity a real layout to inflate; the tests never read its views.
         */
        @Override
        protected int getLayoutId() {
            return R.layout.simple_list_dialog;
        }

        /**
         * Exposes the activity's dialogState so a test can look up entries after a queued dialog
         * has closed.
         */
        DialogUtils.DialogQueue queue() {
            return dialogState;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Host host;
    /**
     * Filled by the dialog callbacks; JUnit makes a new test instance for each test, so the list
     * starts empty every time.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before the activity is built, so the activity is created after the reset rather
        // than before it.
        FreshStart.reset();
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Clicks a button found by id inside the dialog, then drains the main looper so the click's
     * posted work has run before the caller asserts; the cast fails if the view is not a Button.
     */
    private static void click(Dialog d, int id) {
        ((Button) d.findViewById(id)).performClick();
        idle();
    }

    @Test
    public void queuedMessageDialogIsShownAndLeavesTheQueueOnOk() {
        DialogUtils.showQueuedDialog(host, host.queue(), 0, R.string.ERROR_TITLE, "disk full", R.string.OK);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("disk full", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Clicking OK must remove the dialog's entry from the queue, which the lookup below checks
        // once the looper has drained.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(host.queue().findById(10000));
    }

    @Test
    public void newFileDialogRefusesEmptyAndExistingNamesAndReturnsANewOne() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "old").mkdir();
        NewFileDialog d = new NewFileDialog(host, 0,
                (rc, init, text) -> results.add(text), new TextInputDialog.InputState(""),
                R.string.createDirTitle, dir.getPath());
        d.show();
        idle();
        EditText input = d.findViewById(R.id.input_text);
        // With the initial empty InputState the OK button starts disabled, so an empty name cannot
        // be submitted.
        assertFalse(d.findViewById(R.id.ok_button).isEnabled());
        // old already exists in dir as a folder, so OK must not call back and must show the
        // file_exists toast instead.
        input.setText("old");
        click(d, R.id.ok_button);
        assertTrue(results.isEmpty());
        assertEquals(host.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
        input.setText("new");
        // A name not yet in dir is accepted, and only the typed text, not a full path, reaches the
        // callback.
        click(d, R.id.ok_button);
        assertEquals(Arrays.asList("new"), results);
    }

    @Test
    public void textDialogShowsTheTextAndReportsItsClosing() {
        // TextDialog's callback gets only the request code, here 5, and cancel is enough to
        // trigger it.
        TextDialog d = new TextDialog(host, 5, rc -> results.add(rc), "Title", "some text");
        d.show();
        idle();
        assertEquals("some text", ((TextView) d.findViewById(R.id.dialog_text)).getText().toString());
        d.cancel();
        idle();
        assertEquals(Arrays.asList(5), results);
    }

    @Test
    public void htmlDialogShowsAHelpPageAndCloses() {
        // Loads the help/reorder.html page; on the first page shown, Back starts disabled, and
        // Close reports request code 3.
        HtmlDialog d = new HtmlDialog(host, 3, rc -> results.add(rc), "help/reorder.html", true);
        d.show();
        idle();
        assertTrue(((TextView) d.findViewById(R.id.TEXT_VIEW)).getText().toString().contains("Reorder"));
        assertFalse(d.findViewById(R.id.BACK_BUTTON).isEnabled());
        click(d, R.id.CLOSE_BUTTON);
        assertEquals(Arrays.asList(3), results);
    }

    @Test
    public void listDialogsReturnTheChosenItem() {
        SimpleListDialog.SimpleListState state = new SimpleListDialog.SimpleListState(new ArrayList<>(Arrays.asList("a", "b")));
        SimpleListDialog simple = new SimpleListDialog(host, 4, (rc, pos, s) -> results.add(pos), state, "Pick");
        simple.show();
        idle();
        // Clicking row 1, which holds b, hands position 1 to the callback.
        shadowOf((ListView) simple.findViewById(R.id.list)).performItemClick(1);
        idle();
        assertEquals(Arrays.asList(1), results);

        ListDialog.ListParams params = new ListDialog.ListParams(0, "Log", "first");
        // The callback records closed plus the request code; results already holds the 1 from the
        // simple dialog, so this entry lands at index 1.
        ListDialog list = new ListDialog(host, 6, id -> results.add("closed " + id), params);
        list.show();
        idle();
        assertEquals(1, ((ListView) list.findViewById(R.id.LIST_VIEW)).getAdapter().getCount());
        click(list, R.id.OK_BUTTON);
        assertEquals("closed 6", results.get(1));
    }

    @Test
    public void checkListDialogChecksTappedRowsAndReportsCancel() {
        CheckListDialog d = new CheckListDialog(host, 8, (rc, items) -> results.add(items),
                new CheckListDialog.CheckListParams(), "Check", Arrays.asList("x", "y")) {
            @Override
            protected int getLayoutResId() {
                return R.layout.folder_picker_dialog;
            }
        };
        d.show();
        idle();
        // Tapping row 1 checks y, and getCheckedItems reports just that entry.
        shadowOf((ListView) d.findViewById(R.id.CHECK_LIST_VIEW)).performItemClick(1);
        assertEquals(Arrays.asList("y"), d.getCheckedItems());
        d.cancel();
        idle();
        // On cancel the callback receives null rather than the checked list, so results holds a
        // single null.
        assertEquals(Arrays.asList((Object) null), results);
    }

    @Test
    public void reorderDialogMovesTheSelectionAndConfirmsTheNewOrder() {
        final ArrayList<String> items = new ArrayList<>(Arrays.asList("a", "b", "c"));
        ReorderDialog d = new ReorderDialog(host, 9, "Order", (rc, list, sel) -> {
            results.add(list);
            results.add(sel);
        }, new ReorderDialog.ReorderState(0)) {
            @Override
            protected RadioListAdapter createAdapter() {
                return new ReorderAdapter(getContext(), items, state.initPos);
            }

            // getItems returns the same list the adapter wraps, with initPos 0 selecting a, so the
            // reordered list the callback receives can be compared with b, a, c.
            @Override
            protected List getItems() {
                return items;
            }

            @Override
            protected void onSavingState() {
            }
        };
        d.show();
        idle();
        // With the selection on the first row Move up is disabled; Move down swaps a and b, so the
        // callback gets b, a, c with selection 1.
        assertFalse(d.findViewById(R.id.move_up_button).isEnabled());
        click(d, R.id.move_down_button);
        click(d, R.id.confirm_button);
        assertEquals(Arrays.asList(Arrays.asList("b", "a", "c"), 1), results);
    }

    @Test
    public void progressDialogShowsAndDismisses() {
        ProgressDialogHelper p = new ProgressDialogHelper(host, R.string.OK);
        p.show();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        p.dismiss();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void progressDialogShownAgainWhileShowingLeavesNoDialogAfterDismiss() {
        ProgressDialogHelper p = new ProgressDialogHelper(host, R.string.OK);
        p.show();
        // A second show while the first is visible must not leave an extra dialog up: after one
        // dismiss, every dialog Robolectric saw shown must be closed.
        p.show();
        idle();
        p.dismiss();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void fileChooserRefusesAWrongExtensionAndReturnsTheSavePath() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "sub").mkdir();
        FileChooserDialog d = new FileChooserDialog(host, 2, "Save", (rc, path) -> results.add(path),
                new FileChooserDialog.FileChooserState(1, dir.getPath(), null, new String[] { ".txt" }));
        d.show();
        idle();
        EditText name = d.findViewById(R.id.nameEdit);
        // A name with another extension is refused: no callback, and a toast that starts with the
        // invalidExtension text.
        name.setText("notes.dat");
        click(d, R.id.okButton);
        assertTrue(results.isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.getString(R.string.invalidExtension)));
        // A bare name gets the allowed extension appended, so the callback receives the path of
        // notes.txt inside dir.
        name.setText("notes");
        click(d, R.id.okButton);
        assertEquals(Arrays.asList(new File(dir, "notes.txt").getPath()), results);
    }

    @Test
    public void fileChooserWithAnEmptyExtensionListsFilesWithoutADot() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "README").createNewFile();
        new File(dir, "notes.dat").createNewFile();
        // The empty string in the extension list is what lets names with no dot match.
        FileChooserDialog d = new FileChooserDialog(host, 2, null, (rc, path) -> results.add(path),
                new FileChooserDialog.FileChooserState(0, dir.getPath(), null, new String[] { ".txt", "" }));
        d.show();
        idle();
        // For this state the heading lists each extension without its dot, joined by commas, so
        // the empty one leaves a trailing comma.
        assertEquals("Open file(txt,)", ((TextView) d.findViewById(R.id.titleText)).getText().toString());
        ListView list = d.findViewById(R.id.fileList);
        // Only README is listed: it has no dot and so matches the empty extension, while notes.dat
        // matches neither entry.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("README", ((File) list.getAdapter().getItem(0)).getName());
    }
}
