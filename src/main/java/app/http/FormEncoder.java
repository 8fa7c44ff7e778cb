/*
 * Turns FormField lists into form-style text. encodePairs passes each name and value through
 * UrlEncoder in the given charset, and encode joins the pairs as name=value separated by &.
 */
package app.http;

import encoding.UrlEncoder;
import app.util.ArrayListFactory;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

public abstract class FormEncoder {
    /**
     * No escaping happens here, so [(a,1),(b,x y)] gives "a=1&b=x y" exactly as given; an empty
     * list gives an empty string.
     */
    public static String encode(List fields) {
        StringBuilder sb = new StringBuilder();
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            FormField f = (FormField) it.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(f.getName());
            sb.append('=');
            sb.append(f.getValue());
        }
        return sb.toString();
    }

    /**
     * Builds new FormField objects in input order and leaves the input list unchanged; an
     * UnsupportedEncodingException from UrlEncoder propagates.
     */
    public static List encodePairs(List fields, String charset) throws UnsupportedEncodingException {
        List dest = ArrayListFactory.newArrayList();
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            FormField field = (FormField) it.next();
            String name = UrlEncoder.encode(field.getName(), charset);
            String value = UrlEncoder.encode(field.getValue(), charset);
            FormField my = new FormField(name, value);
            dest.add(my);
        }
        return dest;
    }
}
