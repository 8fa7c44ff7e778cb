/*
 * Drives the NG filter screens under Robolectric: settings items open NgItemListActivity or
 * NgGroupListActivity, dialogs on them add, edit, move, reorder and delete entries and groups, and
 * the tests then read the files under the app's files/ng folder or load them again through
 * NgFilterStore. Every test starts from freshStart, which resets app state and empties
 * NgFilterStore's static group cache, so groups saved by one test are not served from memory in
 * the next. The helpers fire the clicks a user would and call idle after each one, so dialogs
 * appear and posted work runs before the assertions. Tests that read a list file do so only after
 * pausing the activity and rely on the pause to have written it.
 */
package com.gmail.aosoan.colortheme.pref;

import static app.base.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.gmail.aosoan.ciisaa.R;

import app.base.AppLifecycle;
import app.base.FreshStart;
import app.base.ResourceIds;
import app.base.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The NG filter lists and groups, opened from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NgFiltersTest {

    @Before
    public void freshStart() throws Exception {
        FreshStart.reset();
        // the groups read from ngExRes.json are kept in a static cache: a new process starts without it
        java.lang.reflect.Field cache = NgFilterStore.class.getDeclaredField("s_profileCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /**
     * The Robolectric application's files folder plus ng, where these tests look for each list
     * file and for each group's ngExRes<id> folder.
     */
    private static File ngDir() {
        Context context = RuntimeEnvironment.getApplication();
        return new File(context.getFilesDir(), "ng");
    }

    /** Opens the list that the settings item keyRes opens. */
    private static ActivityController<NgItemListActivity> openList(int keyRes) {
        // Clicking the preference on a real PrefsActivity makes it start the list; the recorded
        // intent is then used to build NgItemListActivity, so whatever the preference puts in that
        // intent decides which list is shown.
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        prefs.findPreferenceByRes(keyRes).performClick(prefs.getPreferenceScreen());
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        return Robolectric.buildActivity(NgItemListActivity.class, intent).setup();
    }

    /**
     * Only the pattern is filled in and OK is left to the caller, so a test can set other fields
     * first or check that a refused dialog is still showing.
     */
    private static Dialog addDialog(NgItemListActivity list, String pattern) {
        list.findViewById(R.id.addNgItemButton).performClick();
        idle();
        // getLatestDialog is read after idle, so it returns the dialog this click opened and not
        // one from an earlier step.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.edit_pattern)).setText(pattern);
        return dialog;
    }

    /**
     * After this returns, the list has either taken the entry or shown a toast and kept the dialog
     * open, because the click's posted work has run.
     */
    private static void ok(Dialog dialog) {
        dialog.findViewById(ViewIds.btn_ok).performClick();
        idle();
    }

    /** The context menu item id, long-pressed on row position. */
    private static MenuItem rowMenu(int id, final int position) {
        // getMenuInfo is overridden to carry an AdapterContextMenuInfo whose position and id are
        // both the row index, with a null view, so the handler under test can use only the
        // position or id.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /**
     * keyNgDisplay opens the poster-names list and keyNgHtml the subject-words list, told apart by
     * their titles; the group setting is checked only by the class of the activity it starts,
     * since that screen is not built here.
     */
    @Test
    public void eachListOpensFromItsSetting() {
        NgItemListActivity names = openList(ResourceIds.keyNgDisplay).get();
        assertEquals(names.getString(R.string.ngPosterNamesTitle), names.getTitle().toString());
        NgItemListActivity words = openList(ResourceIds.keyNgHtml).get();
        assertEquals(words.getString(R.string.ngSubjectWordsTitle), words.getTitle().toString());
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        prefs.findPreferenceByRes(ResourceIds.keyNgGroup).performClick(prefs.getPreferenceScreen());
        assertEquals(NgGroupListActivity.class.getName(),
            shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The new row is counted at once, but ngSubjectWords.json is read only after pause;
     * loadSubjectWords then returns the entry as a PatternSpec with the same pattern.
     */
    @Test
    public void addedEntryIsSavedAsJsonAndReadBack() throws Exception {
        ActivityController<NgItemListActivity> controller = openList(ResourceIds.keyNgHtml);
        ok(addDialog(controller.get(), "spam"));
        ListView listView = controller.get().getListView();
        assertEquals(1, listView.getAdapter().getCount());
        controller.pause();
        String json = new String(Files.readAllBytes(new File(ngDir(), "ngSubjectWords.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"spam\""));
        EntryList2 words = NgFilterStore.loadSubjectWords();
        assertEquals("spam", ((PatternSpec) words.get(0)).pattern);
    }

    /**
     * With check_enabled ticked, "(spam" does not compile, so a toast beginning with the
     * regex_error text appears and the dialog stays open for correction. The same dialog then
     * takes "spam". A second "spam" is refused with duplicate_pattern, and the list still has one
     * row.
     */
    @Test
    public void badRegexAndDuplicateAreRefused() {
        NgItemListActivity list = openList(ResourceIds.keyNgHtml).get();
        Dialog dialog = addDialog(list, "(spam");
        ((CheckBox) dialog.findViewById(ViewIds.check_enabled)).setChecked(true);
        ok(dialog);
        // Only the start of the toast is compared, so any text the app adds after the resource
        // string does not break the check.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(ResourceIds.regex_error)));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(ViewIds.edit_pattern)).setText("spam");
        ok(dialog);
        Dialog again = addDialog(list, "spam");
        ((CheckBox) again.findViewById(ViewIds.check_enabled)).setChecked(true);
        ok(again);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(ResourceIds.duplicate_pattern)));
        assertEquals(1, list.getListView().getAdapter().getCount());
    }

    /**
     * The editNgItem menu on row 0 opens a dialog filled with the current pattern, and OK replaces
     * the PatternSpec in place. deleteNgItem removes the row with no further click, so deletion of
     * a single entry asks for no confirmation.
     */
    @Test
    public void entryIsEditedAndDeletedFromItsRowMenu() {
        NgItemListActivity list = openList(ResourceIds.keyNgHtml).get();
        ok(addDialog(list, "spam"));
        list.onContextItemSelected(rowMenu(R.id.editNgItem, 0));
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("spam", ((EditText) edit.findViewById(ViewIds.edit_pattern)).getText().toString());
        ((EditText) edit.findViewById(ViewIds.edit_pattern)).setText("ham");
        ok(edit);
        assertEquals("ham", ((PatternSpec) list.getListView().getAdapter().getItem(0)).pattern);
        list.onContextItemSelected(rowMenu(R.id.deleteNgItem, 0));
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    /**
     * A group named g is added. One word saved for it creates its ngExRes<id> folder. The delete
     * menu then opens a confirmation, and its positive button (button1) removes both the row and
     * the folder.
     */
    @Test
    public void nonEmptyGroupIsDeletedAfterConfirmingWithItsFolder() throws Exception {
        NgGroupListActivity groups = Robolectric.buildActivity(NgGroupListActivity.class).setup().get();
        groups.findViewById(R.id.btnAddNgGroup).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("g");
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        int count = groups.getListView().getAdapter().getCount();
        // The new group is taken from the last row, so this relies on added groups being appended.
        ProfileEntry group = (ProfileEntry) groups.getListView().getAdapter().getItem(count - 1);
        EntryList2 words = NgFilterStore.loadResWordsFor(group.id);
        words.add(new PatternSpec(System.currentTimeMillis(), 0, "w", 0));
        // saveRules writes the group's list, which is what makes the ngExRes<id> folder exist
        // before the delete.
        NgFilterStore.saveRules(words);
        File dir = new File(ngDir(), "ngExRes" + group.id);
        assertTrue(dir.isDirectory());
        groups.onContextItemSelected(rowMenu(R.id.delete, count - 1));
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(count - 1, groups.getListView().getAdapter().getCount());
        assertFalse(dir.exists());
    }

    /**
     * keyNgUser opens the list stored in ngPosterIds.json. Its options button opens a number
     * dialog; 7 entered there is saved as defaultPeriod after pause and comes back from getFlag on
     * the loaded list.
     */
    @Test
    public void defaultExpiryPeriodIsSetAndSaved() throws Exception {
        ActivityController<NgItemListActivity> controller = openList(ResourceIds.keyNgUser);
        controller.get().findViewById(R.id.ngItemOptionsButton).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.valueInput)).setText("7");
        dialog.findViewById(ViewIds.okButton).performClick();
        idle();
        controller.pause();
        String json = new String(Files.readAllBytes(new File(ngDir(), "ngPosterIds.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"defaultPeriod\":7"));
        assertEquals(7, NgFilterStore.loadPosterIds().getFlag());
    }

    /**
     * 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it fits no int. The add dialog
     * shows exactly one toast, stays open and adds nothing, and the period dialog likewise stays
     * open.
     */
    @Test
    public void tooLargeNumberIsRefusedAndTheDialogStaysOpen() {
        NgItemListActivity list = openList(ResourceIds.keyNgUser).get();
        Dialog add = addDialog(list, "spam");
        ((EditText) add.findViewById(ViewIds.edit_number)).setText("99999999999");
        ok(add);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(add.isShowing());
        assertEquals(0, list.getListView().getAdapter().getCount());
        // Cancelling the add dialog makes the period dialog the latest one for the lookup below.
        add.cancel();
        idle();
        list.findViewById(R.id.ngItemOptionsButton).performClick();
        idle();
        Dialog period = ShadowDialog.getLatestDialog();
        ((EditText) period.findViewById(ViewIds.valueInput)).setText("99999999999");
        period.findViewById(ViewIds.okButton).performClick();
        idle();
        assertTrue(period.isShowing());
    }

    /**
     * Both poster names have period 3. "old" was registered five days ago (5 * 86400000 ms, one
     * day being 86400000 ms) and "new" just now. loadPosterNames returns only "new", so an entry
     * past its period is dropped while the file is loaded.
     */
    @Test
    public void expiredEntriesAreDropped() throws Exception {
        AppLifecycle.initialize(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        String json = "{\"defaultPeriod\":0,\"items\":["
            + "{\"registered\":" + (now - 5 * 86400000L) + ",\"period\":3,\"pattern\":\"old\"},"
            + "{\"registered\":" + now + ",\"period\":3,\"pattern\":\"new\"}]}";
        Files.write(new File(ngDir(), "ngPosterNames.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        EntryList2 names = NgFilterStore.loadPosterNames();
        assertEquals(1, names.size());
        assertEquals("new", ((PatternSpec) names.get(0)).pattern);
    }

    /**
     * OK with an empty name is refused and the dialog stays showing. Once a name is typed, the
     * list gains one row, and after pause ngExRes.json contains the name.
     */
    @Test
    public void groupIsAddedAndSavedToNgExRes() throws Exception {
        ActivityController<NgGroupListActivity> controller = Robolectric.buildActivity(NgGroupListActivity.class).setup();
        NgGroupListActivity groups = controller.get();
        int before = groups.getListView().getAdapter().getCount();
        groups.findViewById(R.id.btnAddNgGroup).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("board group");
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals(before + 1, groups.getListView().getAdapter().getCount());
        controller.pause();
        String json = new String(Files.readAllBytes(new File(ngDir(), "ngExRes.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("board group"));
    }

    /**
     * At start, AppLifecycle.initialize finds ngUrls.json, writes its item into ngUrls.tsv as the
     * pattern, a tab and the registered time (here 5), and deletes the JSON.
     */
    @Test
    public void legacyUrlListIsConvertedAtStart() throws Exception {
        File dir = ngDir();
        dir.mkdirs();
        Files.write(new File(dir, "ngUrls.json").toPath(),
            "{\"items\":[{\"registered\":5,\"pattern\":\"http://x.5ch.net/test/read.cgi/a/1/\"}]}".getBytes(StandardCharsets.UTF_8));
        AppLifecycle.initialize(RuntimeEnvironment.getApplication());
        assertFalse(new File(dir, "ngUrls.json").exists());
        String tsv = new String(Files.readAllBytes(new File(dir, "ngUrls.tsv").toPath()), StandardCharsets.UTF_8);
        assertTrue(tsv.contains("http://x.5ch.net/test/read.cgi/a/1/\t5"));
    }

    @Test
    public void legacyUrlListStaysWhenItsConversionCannotBeWritten() throws Exception {
        // The app is started before the JSON exists, so the conversion here runs only through
        // reload below.
        AppLifecycle.initialize(RuntimeEnvironment.getApplication());
        File json = new File(ngDir(), "ngUrls.json");
        Files.write(json.toPath(), "{\"items\":[{\"registered\":5,\"pattern\":\"http://x.5ch.net/\"}]}".getBytes(StandardCharsets.UTF_8));
        // a file where the temp folder belongs makes the write fail
        File tmp = new File(app.base.TempDirectory.getTmpDir()), away = new File(tmp.getPath() + ".away");
        // The real temp folder is renamed aside and an empty file is created at its path; finally
        // deletes that file and moves the folder back even if reload throws, so later tests keep
        // their temp folder.
        assertTrue(tmp.renameTo(away) && tmp.createNewFile());
        try {
            NgFilterStore.reload();
        } finally {
            tmp.delete();
            away.renameTo(tmp);
        }
        // A conversion that cannot be written leaves ngUrls.json in place and no TSV, so the URL
        // list is kept.
        assertTrue(json.exists());
        assertFalse(new File(ngDir(), "ngUrls.tsv").exists());
    }

    /**
     * Adds one group for each name, in order, through the add dialog; the new groups end up as the
     * last rows, which callers index from the count.
     */
    private static NgGroupListActivity groupsWith(String... names) {
        NgGroupListActivity groups = Robolectric.buildActivity(NgGroupListActivity.class).setup().get();
        for (String name : names) {
            groups.findViewById(R.id.btnAddNgGroup).performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.name_edit)).setText(name);
            dialog.findViewById(R.id.ok_button).performClick();
            idle();
        }
        return groups;
    }

    /**
     * Clicks each row of the dialog's list whose item, turned to a String, equals label; a label
     * that matches no row clicks nothing.
     */
    private static void clickRow(Dialog dialog, String label) {
        ListView rows = (ListView) dialog.findViewById(ViewIds.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(rows.getAdapter().getItem(i)))) {
                shadowOf(rows).performItemClick(i);
            }
        }
        idle();
    }

    /**
     * Clicking row count - 2 opens g1's item list. The word added there is moved with moveNgItem
     * by picking g2 in the chooser, leaves g1's list at once, and after pause is the first word
     * loaded for g2.
     */
    @Test
    public void entryIsMovedToAnotherGroup() throws Exception {
        NgGroupListActivity groups = groupsWith("g1", "g2");
        int count = groups.getListView().getAdapter().getCount();
        ProfileEntry g2 = (ProfileEntry) groups.getListView().getAdapter().getItem(count - 1);
        shadowOf(groups.getListView()).performItemClick(count - 2);
        ActivityController<NgItemListActivity> controller =
            Robolectric.buildActivity(NgItemListActivity.class, shadowOf(groups).getNextStartedActivity()).setup();
        NgItemListActivity list = controller.get();
        ok(addDialog(list, "w"));
        list.onContextItemSelected(rowMenu(R.id.moveNgItem, 0));
        idle();
        clickRow(ShadowDialog.getLatestDialog(), "g2");
        assertEquals(0, list.getListView().getAdapter().getCount());
        controller.pause();
        assertEquals("w", ((PatternSpec) NgFilterStore.loadResWordsFor(g2.id).get(0)).pattern);
    }

    /**
     * The reorder dialog is opened on row 1, "b"; one move_up and confirm puts it above "a".
     */
    @Test
    public void entriesAreReordered() {
        NgItemListActivity list = openList(ResourceIds.keyNgHtml).get();
        ok(addDialog(list, "a"));
        ok(addDialog(list, "b"));
        list.onContextItemSelected(rowMenu(R.id.reorderNgItems, 1));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ViewIds.move_up_button).performClick();
        dialog.findViewById(ViewIds.confirm_button).performClick();
        idle();
        assertEquals("b", ((PatternSpec) list.getListView().getAdapter().getItem(0)).pattern);
        assertEquals("a", ((PatternSpec) list.getListView().getAdapter().getItem(1)).pattern);
    }

    /**
     * Row count - 2 (g1) is renamed "first"; then row count - 1 (g2) is moved up once in the
     * reorder dialog, so the two swap and g2 comes before "first".
     */
    @Test
    public void groupIsEditedAndReordered() {
        NgGroupListActivity groups = groupsWith("g1", "g2");
        int count = groups.getListView().getAdapter().getCount();
        groups.onContextItemSelected(rowMenu(R.id.edit, count - 2));
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name_edit)).setText("first");
        edit.findViewById(R.id.ok_button).performClick();
        idle();
        groups.onContextItemSelected(rowMenu(R.id.reorder, count - 1));
        idle();
        Dialog reorder = ShadowDialog.getLatestDialog();
        reorder.findViewById(ViewIds.move_up_button).performClick();
        reorder.findViewById(ViewIds.confirm_button).performClick();
        idle();
        assertEquals("g2", ((ProfileEntry) groups.getListView().getAdapter().getItem(count - 2)).name);
        assertEquals("first", ((ProfileEntry) groups.getListView().getAdapter().getItem(count - 1)).name);
    }

    private static void addWord(EntryList2 list, String pattern) throws Exception {
        // Appends a PatternSpec built from the current time and the pattern, with the other two
        // arguments 0, then saves the list.
        list.add(new PatternSpec(System.currentTimeMillis(), 0, pattern, 0));
        NgFilterStore.saveRules(list);
    }

    private static void addGroup(String id, String[] boards, String titleRegex, String word) throws Exception {
        // The group is added to the cached group list with the same string as id and name, the
        // cache is saved, and one word is then stored in that group's own list.
        NgFilterStore.getExResCache().add(new ProfileEntry(id, id, boards, titleRegex));
        NgFilterStore.saveExResCache();
        addWord(NgFilterStore.loadResWordsFor(id), word);
    }

    /** Bit 2 of a post's status: hidden by a filter. */
    private static int hidden(android.widget.ListView posts, int index) throws Exception {
        // status is a private int field of the adapter's item class, read by reflection; masking
        // it with 2 gives 2 for a hidden post and 0 otherwise.
        java.lang.reflect.Field f = posts.getItemAtPosition(index).getClass().getDeclaredField("status");
        f.setAccessible(true);
        return f.getInt(posts.getItemAtPosition(index)) & 2;
    }

    /**
     * Group a (board news) hides post 3, and group d (any board, title starting 新しい) hides post 2.
     * Post 1's word テスト is in groups b and c, but b is limited to board other and c to titles
     * starting ほかのスレ, so post 1 stays shown. A null board list or title pattern therefore leaves
     * that side unrestricted.
     */
    @Test
    public void groupWordsHidePostsOnlyOnTheirBoardsAndThreadTitles() throws Exception {
        AppLifecycle.initialize(RuntimeEnvironment.getApplication());
        // thread "新しいスレッド" on board news: 1 "テスト投稿です。", 2 "画像 ...", 3 "よろしく..."
        addGroup("a", new String[] {"news"}, null, "よろしく");
        addGroup("b", new String[] {"other"}, null, "テスト");
        addGroup("c", null, "^ほかのスレ", "テスト");
        addGroup("d", null, "^新しい", "画像");
        // The thread is fetched from a local stub server. The loop polls for up to ten seconds,
        // idling the looper every 20 ms, until three posts are listed.
        stub.StubServer server = stub.StubServer.start();
        try {
            android.app.Activity sure = Robolectric.buildActivity(com.gmail.aosoan.download.sure.SureActivity.class,
                new Intent().putExtra("sureUrl", "http://x.5ch.net/test/read.cgi/news/1700000100/").putExtra("sureTitle", "新しいスレッド")).setup().get();
            android.widget.ListView posts = (android.widget.ListView) sure.findViewById(R.id.sure_list);
            long end = System.currentTimeMillis() + 10000;
            while (posts.getCount() < 3 && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
            assertEquals(0, hidden(posts, 0));
            assertEquals(2, hidden(posts, 1));
            assertEquals(2, hidden(posts, 2));
        } finally {
            server.stop();
        }
    }
}
