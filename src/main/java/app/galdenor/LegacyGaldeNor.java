/*
 * Posts in Windows-31J to a board named by the whole URL path, and judges the reply page more
 * loosely than the base class. A body the base class rejects still counts as a success unless one
 * of three resource patterns matches it. parsePosts builds the form fields, and getBoardUrl gives
 * the write script on the same host over http.
 */
package app.galdenor;

import app.base.ResourceIds;
import app.http.FormField;
import app.resources.ContextStrings;
import com.gmail.aosoan.forum.post.PostParser;
import com.gmail.aosoan.util.AoLog;
import regex.Regex;
import regex.RegexException;

import java.net.URL;
import java.util.ArrayList;

public class LegacyGaldeNor extends PostParser
{
    /**
     * Compiles a pattern text taken from the resources. A bad pattern is logged and rethrown
     * unchecked, so it surfaces when isSuccessBody runs.
     */
    private Regex compilePattern(String patStr)
    {
        try
        {
            return Regex.compile(patStr, 3);
        }
        catch (RegexException e)
        {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getEncoding()
    {
        return "Windows-31J";
    }

    @Override
    protected boolean isSuccessBody(String bodyText)
    {
        if (super.isSuccessBody(bodyText))
        {
            return true;
        }

        // The subject spans the whole body, from 0 to its length, and is passed to all three
        // searches.
        char[] text = bodyText.toCharArray();

        Regex.Subject subject = new Regex.Subject();
        subject.chars = text;
        subject.offset = 0;
        subject.end = subject.position = text.length;

        // The patterns are read from the resources and compiled on every call, and the first one
        // that matches makes the post a failure.
        Regex pattern = compilePattern(ContextStrings.getString(
                ResourceIds.legacy_error_pattern));
        Regex.Span result = pattern.lookupAll(subject);
        if (result != null)
        {
            return false;
        }

        pattern = compilePattern(ContextStrings.getString(
                ResourceIds.legacy_denied_pattern));
        result = pattern.lookupAll(subject);
        if (result != null)
        {
            return false;
        }

        pattern = compilePattern(ContextStrings.getString(
                ResourceIds.legacy_failure_pattern));
        result = pattern.lookupAll(subject);
        if (result != null)
        {
            return false;
        }

        // None of the failure texts was found, so the body is logged verbosely and accepted.
        AoLog.logVerbose(bodyText);

        return true;
    }

    @Override
    protected ArrayList parsePosts(URL boardUrl, String title,
            String threadKey, String name,
            String email, String text)
    {
        ArrayList fields = new ArrayList();

        String p = boardUrl.getPath();
        if (p.charAt(0) == '/') p = p.substring(1);
        int len = p.length();
        if (p.charAt(len - 1) == '/') --len;
        // Only the surrounding slashes are removed, so "/board/" gives BBS "board" and a deeper
        // path is sent whole.
        fields.add(new FormField("BBS", p.substring(0, len)));
        if (null != title)
        {
            fields.add(new FormField("SUBJECT", title));
        }
        else
        {
            fields.add(new FormField("KEY", threadKey));
        }
        fields.add(new FormField("TIME", "1"));
        fields.add(new FormField("NAME", name));
        fields.add(new FormField("MAIL", email));
        fields.add(new FormField("MESSAGE", text));
        int prompt = (null != title)
                ? ResourceIds.legacy_submit_label_with_subject
                : ResourceIds.submit_label_reply;

        fields.add(new FormField("submit", ContextStrings.getString(prompt)));
        return fields;
    }

    @Override
    protected String getBoardUrl(URL url)
    {
        return "http://" + url.getHost() + "/bbs/write.cgi";

    }

}
