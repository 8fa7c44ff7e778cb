/*
 * Drives the settings activity under Robolectric and checks the jobs it does: text settings with
 * range checks and summaries, the encoded password, confirm-then-delete actions for logs, cookies
 * and the key store, the storage permission boxes, the font and theme dialogs, and colour export
 * and import through document pickers. Most tests open the activity through open() or from the
 * main screen's options menu, then act through click(), which clicks a preference, runs pending
 * main-looper work with idle() and returns the newest dialog. Tests started from the main screen
 * also check that a change is held while the settings are open and reaches that screen only when
 * it regains window focus. Each test starts after FreshStart.reset() and drops the static caches
 * when it ends.
 */
package com.gmail.aosoan.colortheme.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gmail.aosoan.download.sure.SureActivity;
import com.gmail.aosoan.forum.post.MonaKeyStore;
import com.gmail.aosoan.forum.post.PostDirectory;
import com.gmail.aosoan.forum.post.PostEditorActivity;
import com.gmail.aosoan.forum.post.PostStore;
import com.gmail.aosoan.subjects.SubjectsActivity;

import app.base.FreshStart;
import app.base.ResourceIds;
import app.base.TestScreens;
import app.base.ViewIds;
import app.cache.DataCache;
import app.cache.LogDirectory;
import app.session.SessionStore;
import app.util.HexBitCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The settings screen's jobs, driven through its preferences and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest extends TestScreens {

    /**
     * The activity that the helpers pref, click, stored and enter act on; open() sets it, and
     * tests that build the activity themselves must assign it before calling any of those helpers.
     */
    private PrefsActivity activity;

    /**
     * Runs before every test, so each test starts from the state that FreshStart.reset() gives
     * rather than from settings or files left by an earlier test.
     */
    @Before
    public void freshStart() {
        FreshStart.reset();
    }

    @After
    public void dropStores() {
        // The boards and their thread lists are static; the next test starts from new ones.
        DataCache.resetCaches();
    }

    /** A document picker's provider: content://docs/<path> serves the file at that path. */
    public static class Docs extends android.content.ContentProvider {
        /**
         * Returning true reports the provider as loaded, so Robolectric can serve its URIs.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            cursor.addRow(java.util.Collections.nCopies(columns.length, uri.getLastPathSegment()).toArray());
            return cursor;
        }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(uri.getPath()), android.os.ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * The remaining provider operations are not used by the pickers here and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The document the picker hands back for file. */
    private static Intent picked(File file) {
        Robolectric.setupContentProvider(Docs.class, "docs");
        return new Intent().setData(Uri.parse("content://docs" + file.getPath()));
    }

    /**
     * setup() takes the activity through create, start and resume to visible, so its preferences
     * and dialogs can be clicked at once.
     */
    private PrefsActivity open() {
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        return activity;
    }

    /**
     * Looks up a preference by the string resource of its key, on the activity last stored in
     * activity.
     */
    private Preference pref(int keyRes) {
        return activity.findPreferenceByRes(keyRes);
    }

    /**
     * The idle() after the click lets dialogs posted to the main looper show. If the click opens
     * no dialog, for example because it starts an activity, the return value is whatever dialog
     * was shown last, or null.
     */
    private Dialog click(int keyRes) {
        pref(keyRes).performClick(activity.getPreferenceScreen());
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the raw string from the default shared preferences under the key resolved from the
     * resource; the result is null when nothing has been stored under that key.
     */
    private String stored(int keyRes) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(keyRes), null);
    }

    /** Types into the text setting's dialog; returns whether OK was enabled and then pressed. */
    private boolean enter(int keyRes, String text) {
        // Whether OK is enabled is read right after the text is set, so it reflects the dialog's
        // check of that text. Cancel is pressed otherwise, so the dialog always closes and the
        // next click() finds the dialog it opens.
        Dialog dialog = click(keyRes);
        ((EditText) dialog.findViewById(ViewIds.input_text)).setText(text);
        boolean enabled = dialog.findViewById(ViewIds.ok_button).isEnabled();
        if (enabled) {
            dialog.findViewById(ViewIds.ok_button).performClick();
        } else {
            dialog.findViewById(ViewIds.cancel_button).performClick();
        }
        idle();
        return enabled;
    }

    @Test
    public void settingsOpenFromTheMainScreenAndChangesReachItOnReturn() {
        // Starts from the main screen so the test can check when the change reaches it, not only
        // that it is stored.
        SubjectsActivity subjects = mainScreen().get();
        subjects.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_prefs));
        Intent intent = shadowOf(subjects).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        // The accent colour for the empty state set, that is the list's default colour, taken
        // under the dark theme before anything changes.
        int darkText = AppPrefs.getAccentColorList().getColorForState(new int[0], 0);
        Dialog dialog = click(ResourceIds.keyTheme);
        ((RadioButton) dialog.findViewById(com.gmail.aosoan.ciisaa.R.id.radioLightTheme)).setChecked(true);
        dialog.findViewById(com.gmail.aosoan.ciisaa.R.id.okButton).performClick();
        idle();
        // Held while the settings are open, delivered when the main screen has the focus again.
        assertEquals(darkText, AppPrefs.getAccentColorList().getColorForState(new int[0], 0));
        subjects.onWindowFocusChanged(true);
        // The expected light colour is read from the theme manager under the text colour key after
        // the switch; it has to differ from the dark one, or the assertions could not tell the two
        // themes apart.
        int lightText = ColorThemeManager.getColor(activity.getString(ResourceIds.key_text_color));
        assertNotEquals(darkText, lightText);
        assertEquals(lightText, AppPrefs.getAccentColorList().getColorForState(new int[0], 0));
    }

    @Test
    public void ngWordAddedFromTheSettingsReachesTheMainScreensListOnReturn() throws Exception {
        SubjectsActivity subjects = mainScreen().get();
        openBoard(subjects, "http://x.5ch.net/news/", "News");
        android.widget.ListView list = list(subjects);
        // hidden counts rows whose subject body shows the text of this status resource. The count
        // goes from 0 to 1 once the new pattern is applied to the list.
        String ng = subjects.getString(ResourceIds.status_old_log);
        // Each row is built fresh with getView(i, null, list), so the count follows the adapter's
        // current data, not views left from an earlier layout.
        java.util.function.IntSupplier hidden = () -> {
            int n = 0;
            for (int i = 0; i < list.getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                n += ng.equals(((android.widget.TextView) row.findViewById(ViewIds.subject_body)).getText().toString()) ? 1 : 0;
            }
            return n;
        };
        // Polls for up to 20 seconds, idling the main looper every 20 ms, until the board's thread
        // list has rows.
        for (long end = System.currentTimeMillis() + 20000; list.getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertEquals(0, hidden.getAsInt());

        subjects.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_prefs));
        activity = Robolectric.buildActivity(PrefsActivity.class, shadowOf(subjects).getNextStartedActivity()).setup().get();
        click(ResourceIds.keyNgHtml);
        org.robolectric.android.controller.ActivityController<NgItemListActivity> words = Robolectric.buildActivity(
            NgItemListActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        words.get().findViewById(com.gmail.aosoan.ciisaa.R.id.addNgItemButton).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.edit_pattern)).setText("最初");
        dialog.findViewById(ViewIds.btn_ok).performClick();
        idle();
        // Finishing and pausing the list takes it off screen, as returning from it does, before
        // the main screen gets the focus back.
        words.get().finish();
        words.pause();
        // Held while the settings are open, applied to the list when the main screen has the focus again.
        assertEquals(0, hidden.getAsInt());
        subjects.onWindowFocusChanged(true);
        assertEquals(1, hidden.getAsInt());
    }

    @Test
    public void accountSettingsReachTheLoginPagesAndTheSwitchEnablesLogin() throws Exception {
        // The finally block clears the current session through the static SessionStore, so a login
        // made here does not carry into later tests.
        try {
            SubjectsActivity subjects = mainScreen().get();
            openBoard(subjects, "http://x.5ch.net/news/", "News");
            subjects.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_prefs));
            activity = Robolectric.buildActivity(PrefsActivity.class, shadowOf(subjects).getNextStartedActivity()).setup().get();
            // Six text settings are filled through their dialogs. The assertions at the end show
            // where the values go: the first two reach /test/login.php as m and p, the third and
            // fourth reach /futen.cgi as ID and PW.
            enter(ResourceIds.key_font_family_name, "be@example.com");
            enter(ResourceIds.key_custom_subtitle, "bepass");
            enter(ResourceIds.key_app_title, "sid");
            enter(ResourceIds.key_custom_title, "spass");
            enter(ResourceIds.keyAccountName, "user");
            enter(ResourceIds.keyPassword, "pass");
            click(ResourceIds.pref_key_login);
            // Applied when the main screen has the focus again: the switch logs in with the account.
            subjects.onWindowFocusChanged(true);
            // waitFor keeps polling until the login started by the focus change has left a current
            // session.
            waitFor(() -> SessionStore.getCurrent() != null);
            RoboMenu menu = new RoboMenu(subjects);
            subjects.onCreateOptionsMenu(menu);
            subjects.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(ViewIds.opt_login).isEnabled());

            // The news board has BE on: a new thread signs in to BE and to the session first.
            subjects.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_post));
            // The post editor opened by the new-thread option; pressing post with a title and a
            // message starts the sign-ins that the server then records.
            PostEditorActivity e = Robolectric.buildActivity(PostEditorActivity.class, shadowOf(subjects).getNextStartedActivity()).setup().get();
            ((EditText) e.findViewById(ViewIds.titleEdit)).setText("t");
            ((EditText) e.findViewById(ViewIds.messageEdit)).setText("m");
            e.findViewById(ViewIds.postButton).performClick();
            // Waits until the server has recorded a /futen.cgi login whose ID is "sid", so the PW
            // and BE checks that follow read values that have already arrived.
            waitFor(() -> server.getLogin("/futen.cgi") != null && "sid".equals(server.getLogin("/futen.cgi").get("ID")));
            assertEquals("spass", server.getLogin("/futen.cgi").get("PW"));
            assertEquals("be@example.com", server.getLogin("/test/login.php").get("m"));
            assertEquals("bepass", server.getLogin("/test/login.php").get("p"));
            // Closed again: the open boards outlast a test, and the next one opens this board anew.
            subjects.findViewById(ViewIds.close_board).performClick();
        } finally {
            SessionStore.setCurrent(null);
        }
    }

    @Test
    public void textSettingUpdatesItsSummaryAndRefusesOutOfRange() {
        open();
        // "9" is refused: OK stays disabled, Cancel closes the dialog and nothing is stored. "3"
        // is accepted and becomes both the stored string and the summary.
        assertFalse(enter(ResourceIds.keyMarginPadding, "9"));
        assertTrue(enter(ResourceIds.keyMarginPadding, "3"));
        assertEquals("3", stored(ResourceIds.keyMarginPadding));
        assertEquals("3", pref(ResourceIds.keyMarginPadding).getSummary().toString());
        assertTrue(enter(ResourceIds.keyMaxThreads, "45"));
        // The max-threads summary appends the unit resource to the value, so 45 shows as "45"
        // followed by that unit.
        assertEquals("45" + activity.getString(ResourceIds.unitCount), pref(ResourceIds.keyMaxThreads).getSummary().toString());
    }

    @Test
    public void tooSmallThumbnailSizeIsRefusedWithItsMessage() {
        open();
        // The value before the attempt may be null if nothing was stored; a refused "1" must leave
        // it as it was.
        String before = stored(ResourceIds.keyRetryCount);
        // The return value of enter is not checked here. The refusal is seen through the toast and
        // the unchanged stored value, and "120" is then accepted as given.
        enter(ResourceIds.keyRetryCount, "1");
        assertEquals(activity.getString(ResourceIds.msgValueTooSmall), ShadowToast.getTextOfLatestToast());
        assertEquals(before, stored(ResourceIds.keyRetryCount));
        enter(ResourceIds.keyRetryCount, "120");
        assertEquals("120", stored(ResourceIds.keyRetryCount));
    }

    @Test
    public void passwordIsStoredEncoded() {
        open();
        enter(ResourceIds.keyPassword, "secret");
        // The raw stored string must differ from the typed text, while HexBitCodec.decodeHexText
        // on it and AppPrefs.getPassword() both give "secret" back.
        String raw = stored(ResourceIds.keyPassword);
        assertNotEquals("secret", raw);
        assertEquals("secret", HexBitCodec.decodeHexText(raw));
        assertEquals("secret", AppPrefs.getPassword());
    }

    @Test
    public void showsVersionAndOpensInfoPage() {
        open();
        // The version preference shows "1.0" as its summary; clicking the info preference starts
        // an ACTION_VIEW intent on the infoLink resource.
        assertEquals("1.0", pref(ResourceIds.keyVersion).getSummary().toString());
        click(ResourceIds.keyInfo);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(ResourceIds.infoLink), intent.getDataString());
    }

    @Test
    public void clearDataAsksThenDeletesStoredLogs() throws Exception {
        open();
        File log = new File(LogDirectory.getLogDir(), "x.5ch.net/test/1.dat");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "a<>b<>c<>d<>e\n".getBytes(StandardCharsets.UTF_8));
        // The log file still exists after the first click, so deleting waits for the confirm
        // dialog's positive button (android.R.id.button1).
        Dialog confirm = click(ResourceIds.keyClearData);
        assertTrue(log.exists());
        confirm.findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(log.exists());
    }

    @Test
    public void deleteCookiesIsEnabledOnlyWhileThereAreCookies() throws Exception {
        // Initialises the app so that PostStore.getCookiesPath() resolves. The cookie file is
        // written before open(), so the screen starts with cookies present; no key store has been
        // loaded, so its delete preference is disabled.
        app.base.AppLifecycle.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        File cookies = new File(PostStore.getCookiesPath());
        cookies.getParentFile().mkdirs();
        Files.write(cookies.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        open();
        assertTrue(pref(ResourceIds.keyDeleteCookies).isEnabled());
        assertFalse(pref(ResourceIds.keyDeleteKeyStore).isEnabled());
        click(ResourceIds.keyDeleteCookies).findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(cookies.exists());
        // After deleting, the preference turns disabled on the same screen, without reopening it,
        // and a toast confirms the deletion.
        assertFalse(pref(ResourceIds.keyDeleteCookies).isEnabled());
        assertEquals(activity.getString(ResourceIds.msgCookiesDeleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyStoreIsDeletedAfterConfirming() throws Exception {
        app.base.AppLifecycle.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        // A key store file is written under the post directory and loaded through
        // MonaKeyStore.load() before the screen opens; the test expects that to enable its delete
        // preference.
        File store = new File(PostDirectory.getBasePath() + "mona.props");
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), "monaKey=00000000-0000-0000-0000-000000000000\n".getBytes(StandardCharsets.UTF_8));
        MonaKeyStore.load();
        open();
        assertTrue(pref(ResourceIds.keyDeleteKeyStore).isEnabled());
        click(ResourceIds.keyDeleteKeyStore).findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(store.exists());
        assertFalse(pref(ResourceIds.keyDeleteKeyStore).isEnabled());
        assertEquals(activity.getString(ResourceIds.msgKeyStoreDeleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageCheckBoxesAreSetOnceThePermissionIsHeld() {
        open();
        CheckBoxPreference write = (CheckBoxPreference) pref(ResourceIds.keyStorageWrite);
        click(ResourceIds.keyStorageWrite);
        // From API 33 the storage permission counts as held, so the box is set without asking.
        assertTrue(write.isChecked());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        CheckBoxPreference backup = (CheckBoxPreference) pref(ResourceIds.keyStorageBackup);
        // The permission result is delivered directly with request code 3 and grant result 0
        // (PackageManager.PERMISSION_GRANTED); the assertions show it sets the backup box and its
        // stored boolean.
        activity.onRequestPermissionsResult(3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        assertTrue(backup.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean(activity.getString(ResourceIds.keyStorageBackup), false));
    }

    @Test
    public void fontChosenForASlotIsSavedAndUsed() {
        open();
        // The first family radio, one press of the increase button and Apply give "serif" and size
        // "17", that is one step above 16. The summary joins the serif label, ",17" and the size
        // unit.
        Dialog dialog = click(ResourceIds.keyBasicFont);
        ((RadioButton) dialog.findViewById(ViewIds.fontFamily1Radio)).setChecked(true);
        dialog.findViewById(ViewIds.increaseFontSizeButton).performClick();
        dialog.findViewById(ViewIds.applyButton).performClick();
        idle();
        assertEquals("serif", stored(ResourceIds.keyBasicFontFamily));
        assertEquals("17", stored(ResourceIds.keyBasicFontSize));
        assertEquals(activity.getString(ResourceIds.fontFamilySerif) + ",17" + activity.getString(ResourceIds.unitFontSize),
            pref(ResourceIds.keyBasicFont).getSummary().toString());
        // Storing the font is not enough for AppPrefs.getBodyTypeface(): the change set from
        // pendingFontChange() has to pass through applyPrefChanges before it returns
        // Typeface.SERIF.
        AppPrefs.applyPrefChanges(pendingFontChange());
        assertEquals(Typeface.SERIF, AppPrefs.getBodyTypeface());
    }

    @Test
    public void fontFileIsCheckedAndChosenForASlot() throws Exception {
        open();
        // A small file in the cache directory serves as the picked font; it is reached only
        // through the Docs provider's content URI.
        File font = new File(activity.getCacheDir(), "own.ttf");
        Files.write(font.toPath(), new byte[] {0, 1, 0, 0});
        Dialog dialog = click(ResourceIds.keyBasicFont);
        ((RadioButton) dialog.findViewById(ViewIds.fontFileRadio)).setChecked(true);
        dialog.findViewById(ViewIds.browseFontButton).performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.OPEN_DOCUMENT", open.getAction());
        // Answering the OPEN_DOCUMENT request with the content URI is what selects the file. Apply
        // then stores the URI itself, not a file path, under keyFontUriSlot5.
        shadowOf(activity).receiveResult(open, android.app.Activity.RESULT_OK, picked(font));
        dialog.findViewById(ViewIds.applyButton).performClick();
        idle();
        assertEquals("content://docs" + font.getPath(), stored(ResourceIds.keyFontUriSlot5));
    }

    @Test
    public void headingSizeChosenInTheSettingsReachesTheMainScreensTitlesOnReturn() throws Exception {
        SubjectsActivity subjects = mainScreen().get();
        openBoard(subjects, "http://x.5ch.net/news/", "News");
        ListView list = list(subjects);
        // 18 is the titles' size before the change; one press of the heading font's increase
        // button makes it 19.
        waitFor(() -> list.getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(18f, ((TextView) row.findViewById(ViewIds.subject_body)).getTextSize(), 0f);
        subjects.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_prefs));
        activity = Robolectric.buildActivity(PrefsActivity.class, shadowOf(subjects).getNextStartedActivity()).setup().get();
        Dialog dialog = click(ResourceIds.keyHeadingFont);
        dialog.findViewById(ViewIds.increaseFontSizeButton).performClick();
        dialog.findViewById(ViewIds.applyButton).performClick();
        idle();
        subjects.onWindowFocusChanged(true);
        // The old row is passed back to getView, so the adapter rebinds the same view with the
        // size it now holds.
        row = list.getAdapter().getView(0, row, list);
        assertEquals(19f, ((TextView) row.findViewById(ViewIds.subject_body)).getTextSize(), 0f);
    }

    @Test
    public void bodySizeChosenInTheThreadViewsFontScreenShowsOnItsPostsOnReturn() throws Exception {
        SubjectsActivity subjects = mainScreen().get();
        openBoard(subjects, "http://x.5ch.net/news/", "News");
        waitFor(() -> list(subjects).getCount() > 0);
        shadowOf(list(subjects)).performItemClick(0);
        // Clicking the first thread on the main screen starts the thread view, which is built from
        // that intent.
        SureActivity sure = Robolectric.buildActivity(SureActivity.class, shadowOf(subjects).getNextStartedActivity()).setup().get();
        ListView posts = (ListView) sure.findViewById(com.gmail.aosoan.ciisaa.R.id.sure_list);
        TextView status = (TextView) sure.findViewById(com.gmail.aosoan.ciisaa.R.id.sure_status);
        // Waits until posts are listed and the status line has text, so the size checked is the
        // loaded thread's, not an empty list's.
        waitFor(() -> posts.getCount() > 0 && status.getText().length() > 0);
        assertEquals(16f, firstPostBody(posts).getTextSize(), 0f);
        sure.onOptionsItemSelected(new RoboMenuItem(com.gmail.aosoan.ciisaa.R.id.sure_font_spacing));
        SureFontAndSpacingPrefsActivity fonts = Robolectric.buildActivity(SureFontAndSpacingPrefsActivity.class,
            shadowOf(sure).getNextStartedActivity()).setup().get();
        fonts.findPreferenceByRes(ResourceIds.keyBasicFont).performClick(fonts.getPreferenceScreen());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ViewIds.increaseFontSizeButton).performClick();
        dialog.findViewById(ViewIds.applyButton).performClick();
        idle();
        fonts.finish();
        sure.onWindowFocusChanged(true);
        assertEquals(17f, firstPostBody(posts).getTextSize(), 0f);
    }

    /** The body of the thread view's first post, its rows laid out again. */
    private static TextView firstPostBody(ListView posts) {
        // Measuring at an exact 480 by 4000 pixels and laying out makes the ListView create its
        // child rows, so that child 0 is the first post's row with its current text size.
        posts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        posts.layout(0, 0, 480, 4000);
        return (TextView) posts.getChildAt(0).findViewById(ViewIds.res_body);
    }

    /**
     * Holds a single changed key, the string of keyThemePrefix; passing this set to
     * AppPrefs.applyPrefChanges is what makes the new font take effect in the font test.
     */
    private PendingPrefChanges pendingFontChange() {
        PendingPrefChanges changes = new PendingPrefChanges();
        changes.add(activity.getString(ResourceIds.keyThemePrefix));
        return changes;
    }

    @Test
    public void choosingLightThemeAsksBeforeResettingCustomColours() {
        open();
        String bg = activity.getString(ResourceIds.backgroundColorKey);
        // The default theme starts with a dark background, and a custom background colour is
        // stored before the switch to light.
        assertTrue(app.helpers.ThemeUtil.isDarkColor(ColorThemeManager.getColor(bg)));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(bg, "ff123456").commit();
        Dialog dialog = click(ResourceIds.keyTheme);
        ((RadioButton) dialog.findViewById(com.gmail.aosoan.ciisaa.R.id.radioLightTheme)).setChecked(true);
        dialog.findViewById(com.gmail.aosoan.ciisaa.R.id.okButton).performClick();
        idle();
        // The positive button of the dialog that follows OK confirms the reset. Afterwards the
        // custom background key is gone (stored null), the theme name and summary are "Light", and
        // the background is no longer dark.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("Light", stored(ResourceIds.keyThemeName));
        assertEquals(null, stored(ResourceIds.backgroundColorKey));
        assertEquals("Light", pref(ResourceIds.keyTheme).getSummary().toString());
        assertFalse(app.helpers.ThemeUtil.isDarkColor(ColorThemeManager.getColor(bg)));
    }

    @Test
    public void oneColourIsEditedInTheColourPicker() {
        // The colour screen is built on its own, without the main screen, and its background
        // preference is clicked to open the picker.
        SureColorSchemePrefsActivity colours = Robolectric.buildActivity(SureColorSchemePrefsActivity.class).setup().get();
        idle();
        String key = colours.getString(ResourceIds.backgroundColorKey);
        ((ColorPreference) colours.findPreference(key)).performClick(colours.getPreferenceScreen());
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(com.gmail.aosoan.ciisaa.R.id.redEdit)).setText("255");
        picker.findViewById(com.gmail.aosoan.ciisaa.R.id.okButton).performClick();
        idle();
        String value = PreferenceManager.getDefaultSharedPreferences(colours).getString(key, null);
        // The stored value is eight hex digits, too large for Integer.parseInt, so it is parsed as
        // a long and cast. The mask keeps alpha and red only, for example "ffff1234" gives
        // 0xffff0000 whatever green and blue hold.
        assertEquals(0xffff0000, (int) Long.parseLong(value, 16) & 0xffff0000);
    }

    @Test
    public void currentColoursAreSavedAsAThemeFile() throws Exception {
        open();
        // Clicking the storage preference asks for CREATE_DOCUMENT with the title color_theme.clt
        // before any file exists.
        click(ResourceIds.keyStorage);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.CREATE_DOCUMENT", create.getAction());
        assertEquals("color_theme.clt", create.getStringExtra(Intent.EXTRA_TITLE));
        String bg = activity.getString(ResourceIds.backgroundColorKey);
        // The background is changed after the request but before the result arrives. The file is
        // still expected to hold "=ff123456", so the colours are read when the result comes back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(bg, "ff123456").commit();
        File out = new File(activity.getCacheDir(), "mine.clt");
        shadowOf(activity).receiveResult(create, android.app.Activity.RESULT_OK, picked(out));
        idle();
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(bg + "=ff123456"));
        assertTrue(text.contains(activity.getString(ResourceIds.foregroundColorKey) + "="));
    }

    @Test
    public void themeIsChosenFromAThemeFile() throws Exception {
        open();
        String bg = activity.getString(ResourceIds.backgroundColorKey);
        File file = new File(activity.getCacheDir(), "own.clt");
        // The theme file holds one key=value line for the background. After it is picked and OK is
        // pressed, the colour reads back as ff123456 and keyThemeFromFile is set to true.
        Files.write(file.toPath(), (bg + "=ff123456\n").getBytes(StandardCharsets.UTF_8));
        Dialog dialog = click(ResourceIds.keyTheme);
        ((RadioButton) dialog.findViewById(com.gmail.aosoan.ciisaa.R.id.radioCustomTheme)).setChecked(true);
        dialog.findViewById(com.gmail.aosoan.ciisaa.R.id.browseButton).performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.OPEN_DOCUMENT", open.getAction());
        shadowOf(activity).receiveResult(open, android.app.Activity.RESULT_OK, picked(file));
        dialog.findViewById(com.gmail.aosoan.ciisaa.R.id.okButton).performClick();
        idle();
        assertEquals("ff123456", Integer.toHexString(ColorThemeManager.getColor(bg)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean(activity.getString(ResourceIds.keyThemeFromFile), false));
    }

    @Test
    public void threadViewSettingScreensOpenWithTheirKeys() {
        // Both thread view setting screens open on their own: the colour screen shows "Dark" as
        // its theme summary, and the font screen shows a non-empty basic font summary.
        SureColorSchemePrefsActivity colours = Robolectric.buildActivity(SureColorSchemePrefsActivity.class).setup().get();
        assertEquals("Dark", colours.findPreferenceByRes(ResourceIds.keyTheme).getSummary().toString());
        SureFontAndSpacingPrefsActivity fonts = Robolectric.buildActivity(SureFontAndSpacingPrefsActivity.class).setup().get();
        assertTrue(fonts.findPreferenceByRes(ResourceIds.keyBasicFont).getSummary().length() > 0);
    }
}
