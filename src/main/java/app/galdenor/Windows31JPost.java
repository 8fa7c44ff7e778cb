/*
 * Builds Windows-31J posts for boards served by /test/bbs.cgi. parsePosts makes the base field
 * list, extractNames merges in input fields read from a form page, and isRetryBody looks for a
 * resource marker text in a reply. containsName and removeName support the merge by field name.
 */
package app.galdenor;

import app.base.ResourceIds;
import app.http.FormField;
import app.resources.ContextStrings;
import com.gmail.aosoan.forum.post.PostParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Windows31JPost extends PostParser
{
    private boolean containsName(List list, String name)
    {
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            FormField field = (FormField) iter.next();
            if (name.equals(field.getName())) return true;
        }
        return false;
    }

    /**
     * Walks backwards so that removing an entry does not shift entries still to be visited; every
     * field with the given name is removed.
     */
    private void removeName(List list, String name)
    {
        for (int i = list.size() - 1; i >= 0; --i)
        {
            FormField field = (FormField) list.get(i);
            if (name.equals(field.getName()))
            {
                list.remove(i);
            }
        }
    }

    @Override
    protected String getEncoding()
    {
        return "Windows-31J";
    }

    @Override
    protected boolean isRetryBody(String text)
    {
        return text.contains(
                ContextStrings.getString(ResourceIds.post_retry_marker));
    }

    @Override
    protected ArrayList extractNames(List requiredFields, char[] html)
    {
        // Works on a copy, so the caller's list is left as it is. When the page has no closed
        // form, the copy is returned unchanged.
        ArrayList result = new ArrayList(requiredFields);

        List patchFields = FormParser.parseInputs(html, html.length);
        if (null != patchFields)
        {
            Iterator j = patchFields.iterator();
            while (j.hasNext())
            {
                FormField patch = (FormField) j.next();
                String name = patch.getName();
                // A page field whose name is already present is dropped, except "submit": the
                // page's submit button replaces every earlier submit field, including the
                // resource-labelled one from parsePosts.
                if (containsName(result, name))
                {
                    if (name.equals("submit"))
                    {
                        removeName(result, name);
                    }
                    else
                    {
                        continue;
                    }
                }
                // New names are appended after the required fields, in page order.
                result.add(patch);
            }
        }
        return result;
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
        // The board is the URL path without its surrounding slashes, e.g. "/news/" gives "news".
        fields.add(new FormField(BbsFieldNames.bbsField, p.substring(0, len)));
        if (null != title)
        {
            fields.add(new FormField(BbsFieldNames.subjectField, title));
        }
        else
        {
            fields.add(new FormField(BbsFieldNames.keyField, threadKey));
        }
        fields.add(new FormField(BbsFieldNames.timeField, "1"));
        fields.add(new FormField(BbsFieldNames.fromField, name));
        fields.add(new FormField(BbsFieldNames.mailField, email));
        fields.add(new FormField(BbsFieldNames.messageField, text));
        // The label chosen depends on whether a title was given, because the submit label the
        // server expects differs between the two cases.
        int prompt = (null != title)
                ? ResourceIds.submit_label_with_subject
                : ResourceIds.submit_label_reply;

        fields.add(new FormField("submit", ContextStrings.getString(prompt)));
        return fields;
    }

    @Override
    protected String getBoardUrl(URL url)
    {
        // Unlike the other posters, this one keeps the URL's own protocol, so an https board is
        // posted over https.
        return url.getProtocol()
                + "://"
                + url.getHost()
                + "/test/bbs.cgi";
    }

}
