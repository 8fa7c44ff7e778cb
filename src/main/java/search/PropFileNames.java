/*
 * Lists the properties file names that LegacyFileMover moves into the search directory.
 */
package search;

public abstract class PropFileNames {

    public static final String[] PROP_FILE_NAMES = {
            "boardLists.props",
            "subjects.props",
            "sure.props",
            "sureSearch2ch.props",
            "logSearch.props",
    };
}
