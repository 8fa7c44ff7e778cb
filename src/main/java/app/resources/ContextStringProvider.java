/*
 * Supplies the text of regex error messages: lookup maps message numbers 1 through 12 onto their
 * own string resources, read through the application context, and returns an empty string for any
 * other number.
 */
package app.resources;

import android.content.Context;

import app.base.ResourceIds;

import regex.RegexException;

/**
 * 按消息编号从Android应用资源中获取字符串的实现类。
 */
public class ContextStringProvider implements RegexException.Messages {
    private Context appContext;

    public ContextStringProvider(Context context) {
        // Keeping the application context rather than the given one means a passed Activity is not
        // held by this provider.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public String lookup(int msgId) {

        int resId;
        // Each case picks its resource and returns at once, so no case falls through; e.g. msgId 3
        // yields the text of regex_error_3.
        switch (msgId) {
        case 1:
            resId = ResourceIds.regex_error_1;
            return appContext.getString(resId);
        case 2:
            resId = ResourceIds.regex_error_2;
            return appContext.getString(resId);
        case 3:
            resId = ResourceIds.regex_error_3;
            return appContext.getString(resId);
        case 4:
            resId = ResourceIds.regex_error_4;
            return appContext.getString(resId);
        case 5:
            resId = ResourceIds.regex_error_5;
            return appContext.getString(resId);
        case 6:
            resId = ResourceIds.regex_error_6;
            return appContext.getString(resId);
        case 7:
            resId = ResourceIds.regex_error_7;
            return appContext.getString(resId);
        case 8:
            resId = ResourceIds.regex_error_8;
            return appContext.getString(resId);
        case 9:
            resId = ResourceIds.regex_error_9;
            return appContext.getString(resId);
        case 10:
            resId = ResourceIds.regex_error_10;
            return appContext.getString(resId);
        case 11:
            resId = ResourceIds.regex_error_11;
            return appContext.getString(resId);
        case 12:
            resId = ResourceIds.regex_error_12;
            return appContext.getString(resId);
        default:
            // Numbers outside 1 to 12, such as 0 or 13, get an empty string, not null.
            return "";
        }
    }
}
