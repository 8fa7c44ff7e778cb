/*
 * Builds one Regex from PatternSpec filters joined with '|'. If that fails to compile, each
 * pattern is compiled alone, the failing ones are dropped, the rest are joined again, and a long
 * toast lists each dropped pattern with its error. An empty list gives null and no toast.
 */
package app.helpers;

import android.content.Context;
import android.widget.Toast;

import app.base.ResourceIds;

import com.gmail.aosoan.colortheme.pref.PatternSpec;
import com.gmail.aosoan.util.AoLog;

import java.util.ArrayList;
import java.util.List;

import regex.Regex;
import regex.RegexException;

public abstract class FilterValidator {
    public static Regex validateFilters(Context context, List<PatternSpec> patlist, int mode) {
        if (patlist.isEmpty()) {
            return null;
        }
        List<String> patterns = new ArrayList<String>();
        StringBuilder buf = new StringBuilder();
        // One buffer is reused: each spec appends its text, the text is saved, and the buffer is
        // cleared for the next spec.
        for (PatternSpec p : patlist) {
            p.appendTo(buf);
            patterns.add(buf.toString());
            buf.setLength(0);
        }
        int size = patterns.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buf.append('|');
            }
            buf.append(patterns.get(i));
        }
        Regex regex = null;
        try {
            regex = Regex.compile(buf.toString(), 0);
        } catch (RegexException ex) {
            AoLog.logError(ex.toString());
        }
        if (regex != null)
            return regex;
        List<String> errlist = new ArrayList<String>();
        // Walking from the end lets patterns.remove(i) drop an entry without shifting any index
        // still to be visited, so patlist.get(i) still names the same filter.
        for (int i = size - 1; i >= 0; i--) {
            String pat = patterns.get(i);
            try {
                Regex.compile(pat, 0);
            } catch (RegexException ex) {
                patterns.remove(i);
                PatternSpec spec = patlist.get(i);
                buf.setLength(0);
                buf.append(spec.pattern);
                buf.append(" (");
                buf.append(ex.getMessage());
                buf.append(")");
                // Inserting at the front while walking backwards keeps the errors in list order:
                // for A, B, C with B and C bad, errlist ends as B then C.
                errlist.add(0, buf.toString());
                continue;
            }
        }
        buf.setLength(0);
        size = patterns.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buf.append('|');
            }
            buf.append(patterns.get(i));
        }
        // If every pattern failed, regex stays null and only the toast is produced.
        if (size > 0) {
            try {
                regex = Regex.compile(buf.toString(), 0);
            } catch (RegexException ex) {
                AoLog.logError(ex.toString());
            }
        }
        int msgId = ResourceIds.FILTER_ERROR_MULTIPLE;
        // Mode 1 selects the single-filter message, and any other mode uses the multiple-filter
        // one.
        if (mode == 1) {
            msgId = ResourceIds.FILTER_ERROR_SINGLE;
        }
        String msg = context.getString(msgId);
        for (String err : errlist) {
            msg += "\n" + err;
        }

        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
        return regex;
    }
}
