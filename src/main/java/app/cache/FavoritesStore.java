/*
 * Loads and saves the favorites tree as a JSON document whose root holds an items array plus
 * topIndex and topOffset for the saved scroll position. Each item carries a type string that
 * TYPE_CODES maps to the codes FavoriteNode.kind uses on save: 0 folder, 1 board, 2 thread. On
 * load, board entries are resolved by name in the SubjectList and thread entries by id in the
 * ThreadList. Any entry that is malformed or no longer resolves is dropped without failing the
 * load. Folders nest only one level deep.
 */
package app.cache;

import app.json.JsonArray;
import app.json.JsonObject;
import app.json.JsonOutput;
import app.json.JsonParseException;
import app.json.JsonReader;
import app.json.JsonTypeException;
import com.gmail.aosoan.ciisaa.favorites.FavoriteNode;
import com.gmail.aosoan.ciisaa.favorites.FolderNode;
import com.gmail.aosoan.ciisaa.favorites.MemberNode;
import com.gmail.aosoan.ciisaa.favorites.RootFolder;
import com.gmail.aosoan.ciisaa.favorites.SubjectItem;
import com.gmail.aosoan.subjects.SubjectList;
import com.gmail.aosoan.subjects.ThreadRecord;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.download.sure.ThreadList;

import java.io.IOException;
import java.util.HashMap;

abstract class FavoritesStore {
    
    /**
     * Maps the JSON type string to a node kind code. A lookup for any other string returns null,
     * and the entry is skipped.
     */
    private static final HashMap TYPE_CODES;
    
    static {
        TYPE_CODES = new HashMap();
        TYPE_CODES.put("folder", 0);
        TYPE_CODES.put("board", 1);
        TYPE_CODES.put("sure", 2);
    }
    
    /**
     * Returns null when boardId is absent or no subject of that name exists, which makes the
     * caller skip the entry.
     */
    private static SubjectItem parseBoardItem(JsonObject itemJson, SubjectList subjectList) {
        String name = itemJson.getString("boardId", null);
        if (name == null) {
            return null;
        }
        ThreadRecord subject = subjectList.findByName(name);
        if (subject == null) {
            return null;
        }
        return new SubjectItem(subject);
    }

    // A folder holds only boards and threads, never other folders.
    private static FolderNode parseFolder(JsonObject folderJson, SubjectList subjectList, ThreadList threadList) {
        // A folder without a name is dropped together with all its children.
        String name = folderJson.getString("name", null);
        if (name == null) {
            return null;
        }
        // Missing flags default to false. The JSON key marked holds the node's checked state.
        boolean expanded = folderJson.getBoolean("expanded", false);
        boolean checked = folderJson.getBoolean("marked", false);
        FolderNode folderNode = new FolderNode(name, expanded, checked);
        JsonArray childrenJson = folderJson.getArray("items");
        // A folder with no items array still loads, as an empty folder.
        if (childrenJson == null) {
            return folderNode;
        }
        HashMap typeCodes = TYPE_CODES;
        int count = childrenJson.size();
        for (int i = 0; i < count; i++) {
            JsonObject childJson = childrenJson.getObject(i);
            FavoriteNode childNode;
            if (childJson != null) {
                String type = childJson.getString("type", null);
                if (type != null) {
                    Integer code = (Integer) typeCodes.get(type);
                    if (code == null) {
                        continue;
                    }
                    switch (code.intValue()) {
                        case 1:
                            childNode = parseBoardItem(childJson, subjectList);
                            if (childNode == null) {
                                continue;
                            }
                            break;
                        case 2:
                            childNode = parseSureItem(childJson, threadList);
                            if (childNode == null) {
                                continue;
                            }
                            break;
                        // Code 0, a nested folder, lands here and is discarded.
                        default:
                            continue;
                    }
                    folderNode.add(childNode);
                }
            }
        }
        return folderNode;
    }

    /**
     * Works like parseBoardItem: returns null when sureId is missing or the thread is no longer in
     * the list.
     */
    private static MemberNode parseSureItem(JsonObject itemJson, ThreadList threadList) {
        String id = itemJson.getString("sureId", null);
        if (id == null) {
            return null;
        }
        ThreadItem thread = threadList.findThread(id);
        if (thread == null) {
            return null;
        }
        return new MemberNode(thread);
    }

    private static void writeBoardItem(JsonObject itemJson, SubjectItem item) {
        itemJson.putString("type", "board");
        // Writes the subject's id under boardId; parseBoardItem looks that value up with
        // findByName.
        itemJson.putString("boardId", item.subject.getId());
    }

    private static void writeFolder(JsonObject folderJson, FolderNode folderNode) {
        folderJson.putString("type", "folder");
        folderJson.putString("name", folderNode.getName());
        folderJson.putBoolean("expanded", folderNode.isExpanded());
        folderJson.putBoolean("marked", folderNode.isChecked());
        JsonArray childrenJson = new JsonArray();
        int count = folderNode.size();
        for (int i = 0; i < count; i++) {
            JsonObject childJson = new JsonObject();
            FavoriteNode child = folderNode.getChild(i);
            // Nested folders and any unknown kind fall to default and are left out of the saved
            // items.
            switch (child.kind) {
                case 1:
                    writeBoardItem(childJson, (SubjectItem) child);
                    break;
                case 2:
                    writeSureItem(childJson, (MemberNode) child);
                    break;
                default:
                    continue;
            }
            childrenJson.addObject(childJson);
        }
        folderJson.putArray("items", childrenJson);
    }

    private static void writeSureItem(JsonObject itemJson, MemberNode item) {
        itemJson.putString("type", "sure");
        itemJson.putString("sureId", item.member.getId());
    }
    
    /**
     * Reads fileName and rebuilds the tree. Read and parse errors propagate to the caller, while
     * bad entries only shorten the result. A file whose root lacks items yields an empty
     * RootFolder without the saved scroll position.
     */
    static RootFolder load(String fileName, SubjectList subjectList, ThreadList threadList) throws IOException, JsonParseException, JsonTypeException {
        RootFolder rootFolder = new RootFolder();
        JsonObject rootJson = JsonReader.readFile(fileName);
        JsonArray childrenJson = rootJson.getArray("items");
        if (childrenJson == null) {
            return rootFolder;
        }
        HashMap typeCodes = TYPE_CODES;
        int count = childrenJson.size();
        for (int i = 0; i < count; i++) {
            JsonObject childJson = childrenJson.getObject(i);
            FavoriteNode childNode;
            if (childJson != null) {
                String type = childJson.getString("type", null);
                if (type != null) {
                    Integer code = (Integer) typeCodes.get(type);
                    if (code == null) {
                        continue;
                    }
                    // Each case either sets a non-null node or continues, so the add below only
                    // ever sees a node.
                    childNode = null;
                    switch (code.intValue()) {
                        case 0:
                            childNode = parseFolder(childJson, subjectList, threadList);
                            if (childNode == null) {
                                continue;
                            }
                            break;
                        case 1:
                            childNode = parseBoardItem(childJson, subjectList);
                            if (childNode == null) {
                                continue;
                            }
                            break;
                        case 2:
                            childNode = parseSureItem(childJson, threadList);
                            if (childNode == null) {
                                continue;
                            }
                            break;
                    }
                    rootFolder.add(childNode);
                }
            }
        }
        // The position is read back as a long and narrowed to int, so values outside int range
        // wrap.
        rootFolder.setSpan((int) rootJson.getLong("topIndex", 0L), (int) rootJson.getLong("topOffset", 0L));
        return rootFolder;
    }
    
    /**
     * Writes the whole tree in one pass, with children in getChild order. A later load restores
     * that order, minus any entries that no longer resolve.
     */
    static void save(String fileName, RootFolder rootFolder) throws IOException {
        JsonObject rootJson = new JsonObject();
        JsonArray childrenJson = new JsonArray();
        int count = rootFolder.size();
        for (int i = 0; i < count; i++) {
            JsonObject childJson = new JsonObject();
            FavoriteNode child = rootFolder.getChild(i);
            switch (child.kind) {
                case 0:
                    writeFolder(childJson, (FolderNode) child);
                    break;
                case 1:
                    writeBoardItem(childJson, (SubjectItem) child);
                    break;
                case 2:
                    writeSureItem(childJson, (MemberNode) child);
                    break;
                default:
                    continue;
            }
            childrenJson.addObject(childJson);
        }
        rootJson.putArray("items", childrenJson);
        // getSpanX and getSpanY feed the same keys that load passes back to setSpan.
        rootJson.putInt("topIndex", rootFolder.getSpanX());
        rootJson.putInt("topOffset", rootFolder.getSpanY());
        JsonOutput.writeFile(fileName, rootJson);
    }
}
