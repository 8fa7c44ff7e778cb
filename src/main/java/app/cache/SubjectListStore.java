/*
 * Keeps the subject list on disk as JSON, with active records under "items", the cursor under
 * "currentIndex" and the rest under "inactiveItems". load converts each JSON object through
 * parseSubject, drops invalid ones, clamps the cursor, replaces the in-memory list and marks it
 * saved. save writes only when the list reports changes: it encodes each record, writes a
 * temporary file in the cache directory, then moves it onto the target path. Each record keeps the
 * JSON object it came from or was last written as, and encodeSubject returns that object unchanged
 * while the record is unchanged, so keys this code never reads survive a save.
 */
package app.cache;

import app.json.JsonArray;
import app.json.JsonException;
import app.json.JsonObject;
import app.json.JsonOutput;
import app.json.JsonReader;
import app.source.SiteRegistry;
import app.util.FileOps;
import com.gmail.aosoan.subjects.SubjectList;
import com.gmail.aosoan.subjects.ThreadRecord;
import com.gmail.aosoan.subjects.ViewState;
import com.gmail.aosoan.util.AoLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SubjectListStore
{
    /**
     * The single in-memory list handed out by getStore; load replaces its contents in place.
     */
    private final SubjectList store = new SubjectList();

    /**
     * Returns null, which drops the record, when "url" is missing or malformed, when no site in
     * SiteRegistry claims the URL, or when "name" is missing. Missing timestamps become 0 and
     * missing flags become false.
     */
    private ThreadRecord parseSubject(final JsonObject obj)
    {
        String name = null;
        final String urlText = obj.getString("url", null);
        if (urlText == null) {
            return null;
        }

        URL url;
        try
        {
            url = new URL(urlText);
        }
        catch (final MalformedURLException e)
        {
            AoLog.logError(e.toString());
            url = null;
        }
        if (url == null) {
            return null;
        }

        if (SiteRegistry.findByUrl(url) == null) {
            return null;
        }

        name = obj.getString("name", null);
        if (name == null) {
            return null;
        }

        // status
        int idx = 0;

        JsonObject status = obj.getObject("status");

        if (status != null && status.getBoolean("readError", false)) {
            // Value 2 of idx records a read error; encodeSubject tests the same bit when writing
            // "status".
            idx |= 2;
        }

        final long lastUpdated = obj.getLong("lastSureCreationSecs", 0L);
        final long lastViewed = obj.getLong("prevLastSureCreationSecs", 0L);

        int position = 0;
        boolean starred = false;
        boolean hidden = false;

        JsonObject sort = obj.getObject("sort");

        if (sort != null)
        {
            // Only "sureNo" gives position 1; any other key, or none, gives 0.
            position = parseSortKey(sort.getString("key", null));

            final JsonObject options = sort.getObject("options");
            if (options != null)
            {
                starred = options.getBoolean("highPriorityOnNewSure", false);
                hidden = options.getBoolean("lowPriorityOnMaxResCountSure", false);
            }
        }

        // With no "sort" object the record gets a default ViewState instead of one built from the
        // zero and false values above.
        final ViewState viewState = (sort == null ? new ViewState() :
            new ViewState(position, starred, hidden));

        int options = 0;
        JsonObject flags = obj.getObject("flags");

        // Bit 1 of the options stands for "locked" (index bit 1 is the transient "loading" mark).
        if (flags != null && flags.getBoolean("locked", false)) {
            options |= 1;
        }

        final ThreadRecord rec = new ThreadRecord(
            url, name, idx, lastUpdated, lastViewed, viewState, 0
        );
        rec.setOptions(options);
        rec.snapshot();

        // Keeps the source object so that encodeSubject can hand it back untouched when the record
        // has not changed.
        rec.setBoard(obj);
        return rec;
    }

    private JsonObject encodeSubject(final ThreadRecord rec)
    {
        // Only a changed record, or one with no stored object, is rebuilt.
        if (!rec.hasChanged()) {
            final JsonObject bo = rec.getBoard();
            if (bo != null) {
                return bo;
            }
        }

        final JsonObject obj = new JsonObject();

        obj.putString("url", rec.getUrlString());
        obj.putString("name", rec.getName());

        JsonObject status = new JsonObject();
        if ((rec.getIndex() & 2) != 0)
        {
            status.putBoolean("readError", true);
        }
        obj.putObject("status", status);

        obj.putLong("lastSureCreationSecs", rec.getLastUpdated());
        obj.putLong("prevLastSureCreationSecs", rec.getLastViewed());

        // sort
        JsonObject sort = new JsonObject();
        final ViewState viewState = rec.getViewState();

        final int position = viewState.getPosition();
        // Position 0 writes no "key", which parseSortKey reads back as 0 anyway. Positions with no
        // name fall back to "speed": for example, 1 gives "sureNo" and 5 gives "speed".
        if (position != 0)
        {
            String s = sortKeyName(position);
            if (s == null) {
                s = sortKeyName(0);
            }
            sort.putString("key", s);
        }

        JsonObject options = new JsonObject();
        final boolean starred = viewState.isStarred();

        if (starred) {
            options.putBoolean("highPriorityOnNewSure", starred);
        }

        final boolean hidden = viewState.isHidden();
        if (hidden) {
            options.putBoolean("lowPriorityOnMaxResCountSure", hidden);
        }

        // The "status", "options" and "flags" objects are always written, even when empty.
        sort.putObject("options", options);
        obj.putObject("sort", sort);

        // flags
        JsonObject flags = new JsonObject();

        if ((rec.getOptions() & 1) != 0) {
            flags.putBoolean("locked", true);
        }

        obj.putObject("flags", flags);

        // The rebuilt object becomes the record's stored copy, so a later save of the unchanged
        // record reuses it.
        rec.setBoard(obj);
        return obj;
    }

    private int parseSortKey(final String key)
    {
        if (key != null)
        {
            if (key.equals("sureNo")) {
                return 1;
            }

            if (key.equals("speed")) {
            }
        }

        return 0;
    }

    /**
     * Inverse of parseSortKey for positions 0 and 1; any other position yields null.
     */
    private String sortKeyName(final int position)
    {
        switch (position)
        {
        case 0:
            return "speed";

        case 1:
            return "sureNo";
        }

        return null;
    }

    public SubjectList getStore()
    {
        return store;
    }

    void load(final String path)
    {
        JsonObject doc;

        // A missing file or unreadable JSON (the latter logged) starts from an empty document,
        // while any other IOException aborts loading as a RuntimeException.
        try {
            doc = JsonReader.readFile(path);
        } catch (final FileNotFoundException e) {
            doc = new JsonObject();
        } catch (final IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        } catch (final JsonException e) {
            AoLog.logError(e.toString());
            doc = new JsonObject();
        }

        List<ThreadRecord> vec;
        int current = 0;

        vec = new ArrayList<ThreadRecord>();
        JsonArray arr = doc.getArray("items");

        if (arr == null)
        {
            arr = new JsonArray();
            doc.putArray("items", arr);
        }

        JsonObject obj;

        for (int i = 0, n = arr.size(); i < n; ++i)
        {
            obj = arr.getObject(i);
            if (obj == null) {
                continue;
            }

            final ThreadRecord rec = parseSubject(obj);
            if (rec != null) {
                vec.add(rec);
            }
        }

        // Cursor rules: no records gives -1; a missing or negative currentIndex gives 0; an index
        // past the end gives the last record, so with 3 records and currentIndex 7 the cursor is
        // 2. The index counts only records that survived parseSubject.
        if (vec.size() == 0) {
            current = -1;
        }
        else
        {
            final int idx = (int)doc.getLong("currentIndex", -1L);
            if (idx < 0) {
                current = 0;
            }
            else
            if (vec.size() <= idx)
            {
                current = vec.size() - 1;
            }
            else
            {
                current = idx;
            }
        }

        final List<ThreadRecord> others = new ArrayList<ThreadRecord>();

        JsonArray inactiveItems = doc.getArray("inactiveItems");
        if (inactiveItems == null)
        {
            inactiveItems = new JsonArray();
            doc.putArray("inactiveItems", inactiveItems);
        }

        for (int i = 0, n = inactiveItems.size(); i < n; ++i)
        {
            obj = inactiveItems.getObject(i);
            if (obj == null) {
                continue;
            }

            final ThreadRecord rec = parseSubject(obj);
            if (rec != null) {
                others.add(rec);
            }
        }

        // markSaved comes last, as in save, so the loaded contents count as the saved state.
        store.replaceBoth(vec, others);
        store.setCursor(current);
        store.markSaved();
    }

    /**
     * Returns false without touching disk when nothing changed, and true after a successful write.
     * The file is written to a temporary name under cacheDir and then moved onto makeSafeBackUp +
     * newProfileExt. If writing or moving throws, the temporary file is deleted, the exception
     * propagates, and markSaved is skipped, so the changes stay pending.
     */
    boolean save(final String makeSafeBackUp, final String cacheDir, final String newProfileExt)
    throws IOException
    {
        if (!store.hasChanges()) {
            return false;
        }

        JsonObject obj = new JsonObject();
        JsonArray items = new JsonArray();

        for (int i = 0, n = store.getSize(); i < n; ++i) {
            items.addObject(encodeSubject(store.get(i)));
        }

        obj.putArray("items", items);

        // May write -1 when the list is empty, which load reads back as no cursor.
        obj.putInt("currentIndex", store.getCursor());

        JsonArray inactiveItems = new JsonArray();
        for (int i = 0, n = store.getOtherSize(); i < n; ++i) {
            inactiveItems.addObject(encodeSubject(store.getOther(i)));
        }

        obj.putArray("inactiveItems", inactiveItems);

        final String profBack = makeSafeBackUp + newProfileExt;
        final String profNew = cacheDir + FileOps.tempFileName("boardProfiles");

        boolean ok = false;

        try
        {
            JsonOutput.writeFile(profNew, obj);
            FileOps.move(profNew, profBack);
            store.markSaved();

            ok = true;
        }
        finally
        {
            if (!ok) {
                FileOps.delete(profNew);
            }			
        }

        return true;
    }
}
