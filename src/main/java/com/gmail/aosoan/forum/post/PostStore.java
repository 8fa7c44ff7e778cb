/*
 * Keeps the posting form's remembered state: title, message, recent poster names and mail
 * addresses, last name and mail per key, board and sure ids, plus per-host samba trackers. It
 * persists all of these under PostDirectory's base path. load reads post.json and message.txt into
 * a store whose change flags start cleared; the setters and the history and map objects mark
 * changes, and save writes only when something changed. Each file is written to a temp file in the
 * root directory and then moved over its target. The samba map has its own file and is read on the
 * first getSambaMap.
 */
package com.gmail.aosoan.forum.post;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.util.AoLog;

import app.galdenor.ChangeTracker;
import app.galdenor.TrackerMap;
import app.json.JsonArray;
import app.json.JsonException;
import app.json.JsonObject;
import app.json.JsonOutput;
import app.json.JsonReader;
import app.util.FileOps;
import app.util.ModTrackingMap;
import app.util.StringHistory;
import app.util.TextUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PostStore
{
  private String title;
  public final StringHistory posterNames;
  public final StringHistory mailNames;
  private String message;
  private String boardId;
  private String sureId;
  public final ModTrackingMap lastPosterNameMap;
  public final ModTrackingMap lastMailMap;

  private TrackerMap sambaMap;

  /**
   * Set by the scalar setters; the histories and maps track their own changes, and isDirty
   * combines all of them.
   */
  private boolean modified;

  PostStore(String title,
      StringHistory posterNames, StringHistory mailNames,
      String message,
      String boardId, String sureId,
      ModTrackingMap lastPosterNameMap, ModTrackingMap lastMailMap)
  {
    this.title = title;
    this.posterNames = posterNames;
    this.mailNames = mailNames;
    this.message = message;
    this.boardId = boardId;
    this.sureId = sureId;

    this.lastPosterNameMap = lastPosterNameMap;
    this.lastMailMap = lastMailMap;

    // Clears every change flag so a freshly built store does not count as dirty.
    flushAll();
  }

  private void flushAll()
  {
    this.modified = false;
    this.posterNames.clearDirty();
    this.mailNames.clearDirty();
    this.lastPosterNameMap.clearModified();
    this.lastMailMap.clearModified();
    if (this.sambaMap != null) this.sambaMap.clearModified();
  }

  /**
   * Works on a copy loaded from disk and saves it at once, independent of any store's cached
   * sambaMap.
   */
  public static void removeSambaEntry(String key)
  {
    TrackerMap map = loadSambaMap();

    map.remove(key);
    saveSambaMap(map);
  }

  /**
   * These paths are appended to basePath, so PostDirectory.init must have run first.
   */
  public static String getCookiesPath()
  {
    return PostDirectory.getBasePath() + "cookies.json";
  }

  private static String getMessagePath()
  {
    return PostDirectory.getBasePath() + "message.txt";
  }

  static String getMonaPropsPath()
  {
    return PostDirectory.getBasePath() + "mona.props";
  }

  private static String getSambaPath()
  {
    return PostDirectory.getBasePath() + "samba24s.json";
  }

  private boolean isDirty()
  {
    if ((this.modified) ||
        (this.posterNames.isDirty()) ||
        (this.mailNames.isDirty()) ||
        (this.lastPosterNameMap.isModified()) ||
        (this.lastMailMap.isModified())) {
      return true;
    }
    if ((this.sambaMap != null) && (this.sambaMap.isModified())) {
      return true;
    }

    return false;
  }

  public static PostStore load()
  {
    String path = PostDirectory.getBasePath() + "post.json";
    JsonObject jobj;
    // A missing file or malformed JSON yields defaults; any other read error is logged and
    // rethrown unchecked.
    try {
      jobj = JsonReader.readFile(path);
    } catch (FileNotFoundException e) {
      jobj = new JsonObject();
    } catch (IOException e) {
      AoLog.logError(e.toString());
      throw new RuntimeException(e);
    } catch (JsonException e) {
      AoLog.logError(e.toString());
      jobj = new JsonObject();
    }

    String title = jobj.getString("title", "");

    // The poster-name history is capped by AppPrefs.getScrollSpeed and the mail history by
    // AppPrefs.getViewportMargin; entries that read as null are skipped.
    int maxEntries = AppPrefs.getScrollSpeed();
    StringHistory posterNames = new StringHistory(maxEntries);
    JsonArray jarr1 = jobj.getArray("posterNameMru");
    String name;
    int count;
    int i;
    if (jarr1 != null)
    {
      count = jarr1.size();
      for (i = 0; i < count; i++)
      {
        name = jarr1.getString(i, null);
        if (name == null) continue;
        posterNames.add(name);
      }
    }

    maxEntries = AppPrefs.getViewportMargin();
    StringHistory mailAddresses = new StringHistory(maxEntries);
    JsonArray jarr2 = jobj.getArray("mailMru");
    if (jarr2 != null)
    {
      count = jarr2.size();
      for (i = 0; i < count; i++)
      {
        String addr = jarr2.getString(i, null);
        if (addr == null) continue;
        mailAddresses.add(addr);
      }
    }

    String boardId = jobj.getString("boardId", "");
    String sureId = jobj.getString("sureId", "");

    ModTrackingMap posterNameMap = new ModTrackingMap();
    JsonObject jobj1 = jobj.getObject("lastPosterNameMap");
    if (jobj1 != null)
    {
      // Keys whose value reads as null are dropped.
      for (String key : (List<String>) jobj1.keys())
      {
        String value = jobj1.getString(key, null);
        if (value == null) continue;
        posterNameMap.put(key, value);
      }
    }
    ModTrackingMap mailMap = new ModTrackingMap();
    jobj1 = jobj.getObject("lastMailMap");
    if (jobj1 != null)
    {
      for (String key : (List<String>) jobj1.keys())
      {
        String value = jobj1.getString(key, null);
        if (value == null) continue;
        mailMap.put(key, value);
      }
    }

    String message = TextUtil.readFilePath(getMessagePath());
    // A null from readFilePath becomes an empty message.
    if (message == null) message = "";

    PostStore store =
      new PostStore(title, posterNames, mailAddresses, message, boardId, sureId,
        posterNameMap, mailMap);

    store.flushAll();

    return store;
  }

  private static TrackerMap loadSambaMap()
  {
    TrackerMap sambaMap = new TrackerMap();

    String path = getSambaPath();
    JsonObject jobj;
    try {
      jobj = JsonReader.readFile(path);
    } catch (FileNotFoundException e) {
      return sambaMap;
    } catch (IOException e) {
      AoLog.logError(e.toString());
      throw new RuntimeException(e);
    } catch (JsonException e) {
      AoLog.logError(e.toString());
      return sambaMap;
    }

    JsonObject jobj2 = jobj.getObject("samba24Map");
    if (jobj2 == null) return sambaMap;

    for (String host : (List<String>) jobj2.keys())
    {
      JsonObject obj = jobj2.getObject(host);

      // An entry needs all three fields non-negative, and a missing field reads as -1; for example
      // {"value":3,"lastUpdated":5} has no lastPosted, so that host is skipped.
      int lastValue = (int)obj.getLong("value", -1L);
      if (lastValue < 0) continue;

      long lastUpdated = obj.getLong("lastUpdated", -1L);
      if (lastUpdated < 0L) continue;

      long lastPosted = obj.getLong("lastPosted", -1L);
      if (lastPosted < 0L) continue;

      ChangeTracker entry =
        new ChangeTracker(lastValue, lastUpdated, lastPosted);

      sambaMap.put(host, entry);
    }

    // Cleared so that loading alone never marks the map for saving.
    sambaMap.clearModified();

    return sambaMap;
  }

  public static void save(PostStore store)
    throws IOException
  {
    // Nothing is written when no flag is set; the samba map counts only if it has been loaded.
    if (!store.isDirty()) return;

    JsonObject root = new JsonObject();
    root.putString("title", store.getTitle());

    JsonArray ns = new JsonArray();
    StringHistory posterNames = store.posterNames;
    int count = posterNames.size();
    for (int i = 0; i < count; i++)
    {
      ns.addString(posterNames.get(i));
    }
    root.putArray("posterNameMru", ns);

    JsonArray addrs = new JsonArray();
    StringHistory mailAddresses = store.mailNames;
    count = mailAddresses.size();
    for (int i = 0; i < count; i++)
    {
      addrs.addString(mailAddresses.get(i));
    }
    root.putArray("mailMru", addrs);

    root.putString("boardId", store.getBoardId());
    root.putString("sureId", store.getSureId());

    JsonObject posterNameMap = new JsonObject();
    for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) store.lastPosterNameMap.entrySet())
    {
      String key = entry.getKey();
      String value = entry.getValue();
      posterNameMap.putString(key, value);
    }
    root.putObject("lastPosterNameMap", posterNameMap);

    JsonObject mailMap = new JsonObject();
    for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) store.lastMailMap.entrySet())
    {
      String key = entry.getKey();
      String value = entry.getValue();
      mailMap.putString(key, value);
    }
    root.putObject("lastMailMap", mailMap);

    // Staged in the temp directory and moved over post.json only after writeFile returns; on
    // failure the temp file is deleted and the IOException propagates.
    String path = PostDirectory.getRootDir() + FileOps.tempFileName("post");
    String dst = PostDirectory.getBasePath() + "post.json";
    boolean done = false;
    try {
      JsonOutput.writeFile(path, root);
      FileOps.moveFile(path, dst);

      done = true;
    } catch (IOException e) {
      AoLog.logError(e.toString());
      throw e;
    } finally {
      if (!done) FileOps.deleteFile(path);
    }

    path = PostDirectory.getRootDir() + FileOps.tempFileName("message");
    dst = getMessagePath();
    done = false;
    try {
      // The message is moved into place only when writeFile reports true; otherwise the old
      // message.txt stays and the temp file is removed.
      if (TextUtil.writeFile(store.getMessage(), path))
      {
        FileOps.moveFile(path, dst);

        done = true;
      }
    } catch (IOException e) {
      AoLog.logError(e.toString());
      throw e;
    } finally {
      if (!done) FileOps.deleteFile(path);
    }

    TrackerMap sambaMap = store.sambaMap;
    // Written only if getSambaMap has loaded the map and it changed since loading.
    if ((sambaMap != null) && (sambaMap.isModified())) {
      saveSambaMap(sambaMap);
    }
  }

  /**
   * Unlike save, a write failure here is logged and not rethrown; the temp file is removed either
   * way unless the move succeeded.
   */
  private static void saveSambaMap(TrackerMap sambaMap)
  {
    JsonObject map = new JsonObject();
    for (Map.Entry<String, ChangeTracker> entry : (Set<Map.Entry<String, ChangeTracker>>) sambaMap.entrySet())
    {
      String key = entry.getKey();
      ChangeTracker value = entry.getValue();

      JsonObject obj = new JsonObject();
      // count is stored as value, modified as lastUpdated and total as lastPosted; PostLoader's
      // updateCache sets total to the post time and modified to the last refetch.
      obj.putInt("value", value.getCount());
      obj.putLong("lastUpdated", value.getModified());
      obj.putLong("lastPosted", value.getTotal());

      map.putObject(key, obj);
    }

    JsonObject root = new JsonObject();
    root.putObject("samba24Map", map);

    String path = PostDirectory.getRootDir() + FileOps.tempFileName("samba");
    String dst = getSambaPath();
    boolean done = false;
    try {
      JsonOutput.writeFile(path, root);
      FileOps.moveFile(path, dst);

      done = true;
    } catch (IOException e) {
      AoLog.logError(e.toString());
    } finally {
      if (!done) FileOps.deleteFile(path);
    }
  }

  public String getBoardId() { return this.boardId; }

  /**
   * Returns the entry at index 0, where addMail moves an address, or null when the history is
   * empty.
   */
  public String getFirstMail()
  {
    String addr;
    if (this.mailNames.size() == 0) {
      addr = null;
    } else {
      addr = this.mailNames.get(0);
    }
    return addr;
  }

  public String getMessage() { return this.message; }

  public String getFirstPosterName()
  {
    String name;
    if (this.posterNames.size() == 0) {
      name = null;
    } else {
      name = this.posterNames.get(0);
    }
    return name;
  }

  /**
   * Loaded from samba24s.json on the first call and cached; later calls return the same map, so
   * changes made through it are written by save.
   */
  public TrackerMap getSambaMap()
  {
    if (this.sambaMap != null) return this.sambaMap;

    this.sambaMap = loadSambaMap();

    return this.sambaMap;
  }

  public String getSureId() { return this.sureId; }

  public String getTitle() { return this.title; }

  /**
   * Marks the store changed only when the value differs; a null argument throws because equals is
   * called on it.
   */
  public void setBoardId(String boardId)
  {
    if (boardId.equals(this.boardId)) return;

    this.boardId = boardId;
    this.modified = true;
  }

  public void addMail(String mail)
  {
    this.mailNames.moveToFront(mail);
  }

  public void setMessage(String message)
  {
    if (message.equals(this.message)) return;

    this.message = message;
    this.modified = true;
  }

  public void addPosterName(String posterName)
  {
    this.posterNames.moveToFront(posterName);
  }

  public void setSureId(String sureId)
  {
    if (sureId.equals(this.sureId)) return;

    this.sureId = sureId;
    this.modified = true;
  }

  public void setTitle(String title)
  {
    if (title.equals(this.title)) return;

    this.title = title;
    this.modified = true;
  }
}
