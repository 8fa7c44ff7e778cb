/*
 * Lenient matching for levels 2 and 3: text matches when it begins with pref and anything after it
 * is only spaces and newlines, e.g. "abc \n\n" against "abc".
 */
package app.galdenor;

class LoosePostMatcher extends PostMatcher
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

        for (int i = prefLen; i < textLen; ++i)
        {
            char ch = text.charAt(i);
            if ((ch != ' ') && (ch != '\n')) return false;
        }
        return true;
    }
}
