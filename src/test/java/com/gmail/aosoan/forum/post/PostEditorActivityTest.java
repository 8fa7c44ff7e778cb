/*
 * Drives the post editor through Robolectric against the stub board server and checks the outcome
 * by reading the server's subject.txt and dat files directly. newThreadIntent reaches the editor
 * from the main screen menu, and replyIntent builds a reply the way the thread view does. Stored
 * state such as cookies, Samba24 waits, drafts and name history outlives an editor, so some tests
 * delete files first, and several open a second editor to see what the first one saved. Settings
 * are written to the default shared preferences and take effect after AppPrefs.initialize.
 */
package com.gmail.aosoan.forum.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.gmail.aosoan.ciisaa.ui.widget.ComboBox;
import com.gmail.aosoan.subjects.SubjectsActivity;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.base.ViewIds;
import app.session.SessionStore;
import com.gmail.aosoan.download.sure.RemoteFile;
import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;
import android.preference.PreferenceManager;
import app.galdenor.OwnPost;
import app.base.TestScreens;

/**
 * The post editor, opened from the main screen (a new thread), against the stub board server.
 */
@RunWith(RobolectricTestRunner.class)
public class PostEditorActivityTest extends TestScreens {
    /**
     * The stub server's subject.txt and dat files are decoded with this charset.
     */
    private static final Charset SJIS = Charset.forName("Windows-31J");

    /** The main screen with a board picked, then "new thread" from its menu. */
    static Intent newThreadIntent(String boardUrl) throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, boardUrl, "board");
        ListView list = list(a);
        waitFor(() -> list.getCount() > 0);
        // The post option of the board's menu starts the editor for a new thread.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_post));
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(PostEditorActivity.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    static void fill(PostEditorActivity e, String title, String name, String message) {
        ((EditText) e.findViewById(ViewIds.titleEdit)).setText(title);
        ((ComboBox) e.findViewById(ViewIds.nameCombo)).getEditText().setText(name);
        ((EditText) e.findViewById(ViewIds.messageEdit)).setText(message);
    }

    static String subjects(String board) throws Exception {
        // subject.txt lies under the server root at the board's path, for example
        // "x.5ch.net/news".
        return new String(Files.readAllBytes(server.getRoot().resolve(board).resolve("subject.txt")), SJIS);
    }

    @Test
    public void newThreadPostsThroughTheConfirmationAndThenCountsDown() throws Exception {
        Intent intent = newThreadIntent("http://x.5ch.net/news/");
        // No confirmation cookie kept from an earlier post.
        new java.io.File(PostStore.getCookiesPath()).delete();
        ActivityController<PostEditorActivity> c = Robolectric.buildActivity(PostEditorActivity.class, intent).setup();
        PostEditorActivity e = c.get();
        fill(e, "テスト新スレ", "名無し", "本文です");
        e.findViewById(ViewIds.postButton).performClick();
        // The first post gets the server's confirmation page; the editor shows it and re-posts
        // with the page's fields and cookie.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CookieDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // After the negative button the test still expects the editor to finish with RESULT_OK.
        confirm.findViewById(ViewIds.COOKIE_NEGATIVE_BUTTON).performClick();
        waitFor(() -> e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The result carries the new post as an OwnPost with its title and a positive time.
        OwnPost own = shadowOf(e).getResultIntent().getParcelableExtra("ownPost");
        assertEquals("テスト新スレ", own.title);
        assertTrue(own.time > 0);
        // The new thread is the first line of subject.txt and ends with its title and a post count
        // of 1.
        assertTrue(subjects("x.5ch.net/news").split("\n")[0].endsWith("<>テスト新スレ (1)"));
        // Running the full teardown lets the editor save its state before the second editor opens.
        c.pause().stop().destroy();

        // The board's page says +Samba24=30: the next editor waits before it can post, and keeps
        // the name used.
        PostEditorActivity again = Robolectric.buildActivity(PostEditorActivity.class, intent).setup().get();
        Button post = (Button) again.findViewById(ViewIds.postButton);
        // Either 29 or 30 is accepted because a second may pass between the post and this check.
        assertTrue(post.getText().toString(), post.getText().toString().matches("Wait (29|30) s"));
        assertEquals("名無し", ((ComboBox) again.findViewById(ViewIds.nameCombo)).getEditText().getText().toString());
    }

    /** A reply as the thread view asks for one: the thread and the quoted number. */
    static Intent replyIntent(String boardUrl, String file, String message) throws Exception {
        // The thread is a RemoteFile of board URL, dat file name and title, and the message is the
        // quote to start with.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PostEditorActivity.class)
                .putExtra("sure", new RemoteFile(new URL(boardUrl), file, "thread"))
                .putExtra("message", message);
    }

    static String dat(String board, String key) throws Exception {
        return new String(Files.readAllBytes(server.getRoot().resolve(board).resolve("dat/" + key + ".dat")), SJIS);
    }

    @Test
    public void replyGoesToWriteCgiWithTheQuotedNumber() throws Exception {
        // The board is opened through the main screen first; the reply itself comes from
        // replyIntent.
        newThreadIntent("http://kanto.machi.to/kanto/");
        PostEditorActivity e = Robolectric.buildActivity(PostEditorActivity.class,
                replyIntent("http://kanto.machi.to/kanto/", "1700000400.dat", ">>2\n")).setup().get();
        EditText body = (EditText) e.findViewById(ViewIds.messageEdit);
        // The message extra fills the body.
        assertEquals(">>2\n", body.getText().toString());
        body.append("返信です");
        e.findViewById(ViewIds.postButton).performClick();
        waitFor(() -> e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        String[] lines = dat("kanto.machi.to/kanto", "1700000400").split("\n");
        // The two earlier posts plus the reply make three lines.
        assertEquals(3, lines.length);
        // In the dat line ">" is stored as "&gt;" and the newline as "<br>", between "<>"
        // separators.
        assertTrue(lines[2], lines[2].contains("<>&gt;&gt;2<br>返信です<>"));
    }

    @Test
    public void errorPageIsShownAndNothingIsStored() throws Exception {
        newThreadIntent("http://kanto.machi.to/kanto/");
        // The dat is read before the attempt so that it can be compared afterwards.
        String before = dat("kanto.machi.to/kanto", "1700000300");
        PostEditorActivity e = Robolectric.buildActivity(PostEditorActivity.class,
                replyIntent("http://kanto.machi.to/kanto/", "1700000300.dat", "")).setup().get();
        e.findViewById(ViewIds.postButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LinkDialog);
        TextView page = (TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.LINK_TEXT_VIEW);
        // An empty message makes the server return an error page, which is shown in a LinkDialog.
        assertTrue(page.getText().toString(), page.getText().toString().contains("empty message"));
        assertFalse(e.isFinishing());
        // The editor stays open and the thread's dat is unchanged.
        assertEquals(before, dat("kanto.machi.to/kanto", "1700000300"));
    }

    @Test
    public void fusianasanAsksFirstCancelPostsNothingAndHelpOpens() throws Exception {
        PostEditorActivity e = Robolectric.buildActivity(PostEditorActivity.class,
                newThreadIntent("http://y.5ch.net/tech/")).setup().get();
        String before = subjects("y.5ch.net/tech");
        // The name "fusianasan" makes the editor ask before it posts.
        fill(e, "title", "fusianasan", "body");
        e.findViewById(ViewIds.postButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The pause and idle give any background work time to run, so an unchanged subject.txt
        // shows that nothing was sent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(e.isFinishing());
        assertEquals(before, subjects("y.5ch.net/tech"));
        // The help button opens the editor's help page.
        e.findViewById(ViewIds.helpButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The help page opens as an HtmlDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.dialog.HtmlDialog);
    }

    @Test
    public void draftSurvivesARestartAndNameHistoryClears() throws Exception {
        Intent intent = newThreadIntent("http://y.5ch.net/tech/");
        ActivityController<PostEditorActivity> c = Robolectric.buildActivity(PostEditorActivity.class, intent).setup();
        fill(c.get(), "下書き", "nanashi", "書きかけ");
        // Leaving without posting: the draft and the name history are saved (post.json,
        // message.txt).
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(PostEditorActivity.class, intent).setup();
        PostEditorActivity e = c.get();
        // Title and message come back from the saved draft.
        assertEquals("下書き", ((EditText) e.findViewById(ViewIds.titleEdit)).getText().toString());
        assertEquals("書きかけ", ((EditText) e.findViewById(ViewIds.messageEdit)).getText().toString());
        // The name used is kept in the poster-name history.
        assertTrue(PostStore.load().posterNames.getItems().contains("nanashi"));
        // The history is cleared and the name field emptied, so the teardown does not store the
        // name again.
        e.onContextItemSelected(new RoboMenuItem(ViewIds.clearNameHistory));
        ((ComboBox) e.findViewById(ViewIds.nameCombo)).getEditText().setText("");
        c.pause().stop().destroy();
        // After the teardown the stored history no longer holds the name.
        assertFalse(PostStore.load().posterNames.getItems().contains("nanashi"));
    }

    @Test
    public void sessionLoginRunsBeforeThePost() throws Exception {
        Intent intent = newThreadIntent("http://y.5ch.net/tech/");
        String before = subjects("y.5ch.net/tech");
        // A session is open, but only a user name is set: the stub's login refuses it.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("app_title", "me").commit();
        // The settings are read from this test's Application.
        com.gmail.aosoan.colortheme.pref.AppPrefs.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        // A current session makes the editor log in before posting; the finally block clears it so
        // that later tests run without one.
        SessionStore.setCurrent("stub-session");
        try {
            PostEditorActivity e = Robolectric.buildActivity(PostEditorActivity.class, intent).setup().get();
            fill(e, "t", "n", "m");
            e.findViewById(ViewIds.postButton).performClick();
            // The failure is shown in an AlertDialog, and the wait ends only once it is showing.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(msg.getText().toString(), msg.getText().toString().startsWith("Session login failed"));
            // A failed login sends no post.
            assertEquals(before, subjects("y.5ch.net/tech"));

            // With the password too the login passes and the post goes out.
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("custom_title", app.util.HexBitCodec.encodeText("pw")).commit();
            PostEditorActivity ok = Robolectric.buildActivity(PostEditorActivity.class, intent).setup().get();
            fill(ok, "セッション", "n", "m");
            ok.findViewById(ViewIds.postButton).performClick();
            // The post either goes straight through or first gets the confirmation page, depending
            // on whether cookies from an earlier test remain; both paths must end with the editor
            // finished.
            waitFor(() -> ok.isFinishing() || ShadowDialog.getLatestDialog() instanceof CookieDialog);
            if (!ok.isFinishing()) {
                ShadowDialog.getLatestDialog().findViewById(ViewIds.COOKIE_NEGATIVE_BUTTON).performClick();
                waitFor(() -> ok.isFinishing());
            }
            assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
            // The new thread is at the top of subject.txt with one post.
            assertTrue(subjects("y.5ch.net/tech").split("\n")[0].endsWith("<>セッション (1)"));
        } finally {
            SessionStore.setCurrent(null);
        }
    }

    @Test
    public void beLoginKeepsItsCookiesForTheNextPost() throws Exception {
        // The news board's SETTING.TXT has BBS_BE_ID=1; mail and password are set.
        Intent intent = newThreadIntent("http://x.5ch.net/news/");
        // No Samba24 wait left from an earlier post.
        new java.io.File(PostDirectory.getBasePath() + "samba24s.json").delete();
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("font_family_name", "be@example.com")
                .putString("custom_subtitle", app.util.HexBitCodec.encodeText("pw")).commit();
        com.gmail.aosoan.colortheme.pref.AppPrefs.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        // Session cookies are cleared before the test so only this login's cookies are checked,
        // and again afterwards so none reach later tests.
        SessionCookies.clear();
        try {
            PostEditorActivity e = Robolectric.buildActivity(PostEditorActivity.class, intent).setup().get();
            fill(e, "BEスレ", "n", "m");
            e.findViewById(ViewIds.postButton).performClick();
            waitFor(() -> e.isFinishing() || ShadowDialog.getLatestDialog() instanceof CookieDialog);
            // As in the session test, a confirmation page may come first; pressing its negative
            // button lets the post finish.
            if (!e.isFinishing()) {
                ShadowDialog.getLatestDialog().findViewById(ViewIds.COOKIE_NEGATIVE_BUTTON).performClick();
                waitFor(() -> e.isFinishing());
            }
            assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
            // The stub's login cookies are kept for the session, not in the cookie file.
            app.source.BoardSite site = app.source.SiteRegistry.findById(1);
            // The site with id 1 names the read and write cookies, and both must be present in the
            // session cookies.
            assertNotNull(SessionCookies.getCookies().get(site.getCookieForRead()));
            assertNotNull(SessionCookies.getCookies().get(site.getCookieForWrite()));
            // The cookie file is read as UTF-8 and must not contain "DMDM".
            assertFalse(new String(Files.readAllBytes(new java.io.File(PostStore.getCookiesPath()).toPath()), "UTF-8").contains("DMDM"));
        } finally {
            SessionCookies.clear();
        }
    }
}
