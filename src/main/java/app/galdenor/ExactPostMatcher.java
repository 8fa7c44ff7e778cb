/*
 * Exact matching: text matches only when it equals pref or is pref plus one newline, e.g. "abc\n"
 * but not "abc\n\n".
 */
package app.galdenor;

class ExactPostMatcher extends PostMatcher
{
    @Override
    protected boolean matchesPrefix(String pref, String text)
    {
        int prefLen = pref.length();
        int textLen = text.length();
        if (prefLen > textLen) return false;

        if (text.indexOf(pref) != 0)
        {
            return false;
        }

        if (prefLen == textLen) return true;

        if (prefLen + 1 != textLen) return false;
        return text.charAt(prefLen) == '\n';
    }
}
