/*
 * Tests the app's Regex engine through a helper that compiles a pattern with flags and returns the
 * first matched substring, or null. It covers case and width folding, groups and flag groups, and
 * the messages RegexException takes from the app's strings.
 */
package regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import app.base.ResourceIds;
import app.resources.ContextStringProvider;
import app.util.TitleExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's regex engine: folding (flag 1 case, flag 2 width and kana marks), groups, errors. */
@RunWith(RobolectricTestRunner.class)
public class RegexTest {
    /**
     * lookupAll is given the whole char array as its range; the returned span's start and end
     * index the same text, so substring yields the match.
     */
    private static String find(String pattern, int flags, String text) throws RegexException {
        char[] chars = text.toCharArray();
        Regex.Span span = Regex.compile(pattern, flags)
                .lookupAll(new Regex.Subject(chars, 0, chars.length, chars.length));
        return span == null ? null : text.substring(span.start, span.end);
    }

    @Test
    public void caseAndWidthFolding() throws Exception {
        char[] page = "<html><TITLE> Foo </Title>".toCharArray();
        assertEquals("Foo", TitleExtractor.extractTitle(page, 0, page.length).text);

        // Flags 3 set both foldings, so full-width ＡｂＣ matches abc. Flag 1 alone fails on
        // full-width letters, and flag 2 alone fails on a case difference.
        assertEquals("ＡｂＣ", find("abc", 3, "xxＡｂＣyy"));
        assertNull(find("abc", 1, "ＡＢＣ"));
        assertNull(find("abc", 2, "ABC"));
        // A voiced kana also matches its half-width base and the half-width voiced mark.
        assertEquals("ｶﾞ", find("ガ", 2, "xｶﾞx"));
        assertEquals("ﾊﾟ", find("パ", 2, "ﾊﾟ"));
        assertEquals("ｐａｒｔ　１２", find("part\\s*\\d+", 3, "ｐａｒｔ　１２"));
    }

    @Test
    public void groupsAlternationAndFlagGroups() throws Exception {
        // The repeated group takes ab, cd, ab in turn before e, so the match starts at the first
        // ab.
        assertEquals("abcdabe", find("(ab|cd)+e", 0, "xxabcdabe"));
        // Flags set in a group end with it.
        assertEquals("xABc", find("x(?i:ab)c", 0, "xABC xABc"));
        assertNull(find("x(?i:ab)c", 0, "xABC"));
        // A group first in a flag group does not end the flags early.
        assertEquals("xABc", find("x(?i:(a)b)c", 0, "xABC xABc"));
    }

    @Test
    public void errorsCarryTheAppsMessages() {
        // Each bad pattern must fail to compile with the message at the same index in ids.
        // setMessages is reset to null in finally, so the context's strings are not left in place
        // after this test.
        Context context = RuntimeEnvironment.getApplication();
        RegexException.setMessages(new ContextStringProvider(context));
        try {
            String[] bad = {"(ab", "a{2", "[ab", "(?x:a)", "(?", ""};
            int[] ids = {ResourceIds.regex_error_12, ResourceIds.regex_error_10, ResourceIds.regex_error_11,
                    ResourceIds.regex_error_3, ResourceIds.regex_error_3, ResourceIds.regex_error_1};
            for (int i = 0; i < bad.length; i++) {
                try {
                    Regex.compile(bad[i], 0);
                    fail(bad[i]);
                } catch (RegexException e) {
                    assertEquals(bad[i], context.getString(ids[i]), e.getMessage());
                }
            }
        } finally {
            RegexException.setMessages(null);
        }
    }
}
