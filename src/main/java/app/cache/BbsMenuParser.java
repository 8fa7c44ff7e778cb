/*
 * Turns a JSON board menu into a list of named categories, each holding the boards listed under
 * it. The whole document is read from the inherited reader, and then the code walks "menu_list"
 * and, in each entry, "category_content". A board is kept only if its "url" parses, the site
 * accepts that URL through matchesUrl, and its "board_name" is non-empty. If the JSON is malformed
 * or "menu_list" is missing, a warning is logged and an empty list is returned. Categories left
 * with no boards are dropped.
 */
package app.cache;

import com.gmail.aosoan.ciisaa.boardlists.BoardList2;
import com.gmail.aosoan.ciisaa.boardlists.BoardList;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.util.AoLog;
import app.json.JsonArray;
import app.json.JsonException;
import app.json.JsonObject;
import app.json.JsonReader;
import app.source.Ch2Site;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * JSON 形式の BBS メニューを読み込む。
 */
class BbsMenuParser extends BoardParser
{
    /**
     * Site that decides which board URLs belong to this menu; boards whose URL it does not match
     * are skipped.
     */
    private final Ch2Site menuSource;

    BbsMenuParser(final InputStream in, final String enc, final Ch2Site menuSource)
    throws UnsupportedEncodingException
    {
        super(in, enc);
        this.menuSource = menuSource;
    }

    private static String formatError(final String message)
    {
        return String.format("Unexpected bbs menu format: %s", message);
    }

    @Override
    BoardList parseMenu() throws IOException
    {
        BoardList result = new BoardList();

        JsonObject doc;
        try {
            // A JsonException here does not propagate: it is logged and parsing ends with the
            // still-empty result.
            doc = JsonReader.parse(reader);
        } catch (final JsonException e) {
            AoLog.logWarning(formatError(e.toString()));
            return result;
        }

        final JsonArray menuList = doc.getArray("menu_list");
        if (menuList == null) {
            AoLog.logWarning(formatError("menu_list not found"));
            return result;
        }

        for (int i = 0, n = menuList.size(); i < n; ++i)
        {
            final JsonObject menuEntry = menuList.getObject(i);
            // Elements for which getObject yields null are skipped rather than ending the walk, so
            // one bad entry does not hide the later ones.
            if (menuEntry == null) {
                continue;
            }

            final String categoryName = menuEntry.getString("category_name", null);
            if (categoryName == null || categoryName.length() == 0) {
                continue;
            }

            // The category is built before its boards are known, so it can be thrown away at the
            // size check below if nothing survives the filters.
            final BoardList2 category = new BoardList2(categoryName);

            final JsonArray categoryContent = menuEntry.getArray("category_content");
            if (categoryContent != null)
            {
                for (int j = 0, m = categoryContent.size(); j < m; ++j) {
                    final JsonObject content = categoryContent.getObject(j);
                    if (content == null) {
                        continue;
                    }

                    URL url = null;

                    final String urlText = content.getString("url", null);
                    if (urlText == null || urlText.length() == 0) {
                        continue;
                    }

                    try {
                        // Unparsable URLs are dropped silently, unlike document-level problems,
                        // which are logged.
                        url = new URL(urlText);
                    } catch (final MalformedURLException e) {
                        continue;
                    }

                    // The site check runs before the name check, so a foreign board is skipped
                    // even when it has a valid name.
                    if (!menuSource.matchesUrl(url)) {
                        continue;
                    }

                    final String boardName = content.getString("board_name", null);
                    if (boardName == null || boardName.length() == 0) {
                        continue;
                    }

                    category.addSubject(new SubjectInfo(url, boardName));
                }
            }

            // For example, a category whose three boards all fail matchesUrl ends with size 0 and
            // is left out of the result.
            if (category.size() > 0)
            {
                result.add(category);
            }
        }

        return result;
    }
}
