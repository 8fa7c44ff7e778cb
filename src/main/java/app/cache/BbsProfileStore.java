package app.cache;

import app.json.JsonArray;
import app.json.JsonException;
import app.json.JsonObject;
import app.json.JsonOutput;
import app.json.JsonReader;
import app.source.BoardSite;
import app.source.SiteRegistry;
import app.state.ItemState;
import app.state.StateList;
import app.util.FileOps;
import com.gmail.aosoan.util.AoLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * The bbs profiles: one ItemState per site (the list position of its board directory), in site
 * order, and the selected site as the list's revision.
 */
public class BbsProfileStore
{
    private final StateList cache = new StateList();

    public StateList getCache()
    {
        return cache;
    }

    /**
     * A missing or unparsable file gives every site the top position and selects the first one;
     * other read errors are rethrown unchecked.
     */
    void load(String path)
    {
        JsonObject root;
        try {
            root = JsonReader.readFile(path);
        } catch (FileNotFoundException e) {
            root = new JsonObject();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        } catch (JsonException e) {
            AoLog.logError(e.toString());
            root = new JsonObject();
        }

        JsonArray items = root.getArray("items");
        // Entries follow the registry, not the file: sites absent from the file get 0, and file
        // entries for unknown sites are dropped.
        List sites = SiteRegistry.getAll();
        cache.clear();
        for (int i = 0, n = sites.size(); i < n; ++i) {
            BoardSite site = (BoardSite) sites.get(i);
            JsonObject item = (items == null) ? null : findItem(items, site.name);
            int x = (item == null) ? 0 : (int) item.getLong("topIndex", 0L);
            int y = (item == null) ? 0 : (int) item.getLong("topOffset", 0L);
            cache.add(new ItemState(site, x, y));
        }
        int index = (int) root.getLong("currentIndex", 0L);
        // A saved index out of range, e.g. 5 with 3 sites, falls back to the first site.
        if (index < 0 || index >= cache.size()) {
            index = 0;
        }
        cache.revision.setValue(index);
        // Marks the freshly loaded list unmodified, so save writes nothing until something
        // changes.
        cache.reset();
    }

    private static JsonObject findItem(JsonArray items, String name)
    {
        for (int i = 0, n = items.size(); i < n; ++i) {
            JsonObject item = items.getObject(i);
            // Entries that are not objects or have no site are skipped; with duplicate names the
            // first one wins.
            if (item != null && name.equals(item.getString("site", null))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns false without writing when nothing changed. The file is written to a temporary file
     * first and then moved over the target.
     */
    boolean save(String targetDir, String tempDir, String fileName) throws IOException
    {
        if (!cache.isModified()) {
            return false;
        }
        JsonObject root = new JsonObject();
        JsonArray items = new JsonArray();
        for (int i = 0, n = cache.size(); i < n; ++i) {
            ItemState state = (ItemState) cache.get(i);
            JsonObject item = new JsonObject();
            item.putString("site", state.owner.name);
            item.putInt("topIndex", state.getX());
            item.putInt("topOffset", state.getY());
            items.addObject(item);
        }
        root.putArray("items", items);
        root.putInt("currentIndex", cache.revision.getIndex());

        // Paths are joined by plain concatenation, so tempDir and targetDir must end with a
        // separator.
        String tempPath = tempDir + FileOps.uniqueName("bbsProfiles");
        boolean ok = false;
        try {
            JsonOutput.writeFile(tempPath, root);
            FileOps.renameFileByPath(tempPath, targetDir + fileName);
            // Reset only after the rename succeeds, so a failed save leaves the list modified and
            // the next save writes again.
            cache.reset();
            ok = true;
        } finally {
            if (!ok) {
                // On any failure the temporary file is removed and the exception propagates to the
                // caller.
                FileOps.deleteFileByPath(tempPath);
            }
        }
        return true;
    }
}
