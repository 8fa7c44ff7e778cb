/*
 * Form field names that Windows31JPost uses for its post request; they are static and non-final,
 * so any code may reassign them.
 */
package app.galdenor;

public abstract class BbsFieldNames
{
    public static String fromField = "FROM";
    public static String messageField = "MESSAGE";
    public static String bbsField = "bbs";
    public static String keyField = "key";
    public static String mailField = "mail";
    public static String subjectField = "subject";
    public static String timeField = "time";
}
