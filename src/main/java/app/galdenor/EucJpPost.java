/*
 * Builds the EUC-JP form for posting to a board whose URL path names a directory and then a board.
 * parsePosts turns that path and the post into an ordered list of form fields, and getBoardUrl
 * gives the write script on the same host over http.
 */
package app.galdenor;

import app.base.ResourceIds;
import app.http.FormField;
import app.resources.ContextStrings;
import com.gmail.aosoan.forum.post.PostParser;

import java.net.URL;
import java.util.ArrayList;

public class EucJpPost extends PostParser
{
    @Override
    protected String getEncoding()
    {
        return "EUC_JP";
    }

    @Override
    protected ArrayList parsePosts(URL boardUrl, String title,
                                   String threadKey, String name,
                                   String email, String text)
    {
        ArrayList fields = new ArrayList();

        String p = boardUrl.getPath();
        // Leading and trailing slashes are dropped, then the first remaining slash splits the
        // directory from the board, e.g. "/dir/board/" gives DIR "dir" and BBS "board". The path
        // needs that slash, since without it indexOf gives -1 and substring throws.
        if (p.charAt(0) == '/') p = p.substring(1);
        int len = p.length();
        if (p.charAt(len - 1) == '/') --len;
        String both = p.substring(0, len);
        int slashAt = both.indexOf('/');
        fields.add(new FormField("DIR", both.substring(0, slashAt)));
        fields.add(new FormField("BBS", both.substring(slashAt + 1)));
        // A title means a new thread sent as SUBJECT; without one, the post is a reply to
        // threadKey sent as KEY.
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
        int textId = (null != title)
                ? ResourceIds.euc_submit_label_with_subject
                : ResourceIds.euc_submit_label_reply;

        fields.add(new FormField("submit", ContextStrings.getString(textId)));
        return fields;
    }

    @Override
    protected String getBoardUrl(URL boardUrl)
    {
        return "http://" + boardUrl.getHost() + "/bbs/write.cgi/";
    }

}
