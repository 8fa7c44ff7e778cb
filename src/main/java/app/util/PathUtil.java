/*
 * Joins a directory and a name with the platform's file separator.
 */
package app.util;

import java.io.File;

public abstract class PathUtil {
    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
