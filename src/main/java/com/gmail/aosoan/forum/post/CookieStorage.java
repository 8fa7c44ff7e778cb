/*
 * Loads and saves a CookieManager as UTF-8 JSON text at a file path. A missing or unparsable file
 * loads as an empty manager, and other read errors become a RuntimeException. Saving first removes
 * expired cookies and excluded names, then writes only when the JSON differs from the file's
 * contents.
 */
package com.gmail.aosoan.forum.post;

import com.gmail.aosoan.util.AoLog;

import app.http2.CookieManager;
import app.http2.StoredCookie;
import app.util.FileUtil;
import app.util.FileWriteUtil;
import app.json.JsonException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public abstract class CookieStorage {

    public static CookieManager load(String path) {

        String json;
        try {
            json = FileUtil.readPathUtf8(path);
        }
        catch (FileNotFoundException e) {
            return new CookieManager();
        }
        catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }

        try {
            return CookieManager.parse(json);
        }
        catch (JsonException e) {
            AoLog.logError(e.toString());
            return new CookieManager();
        }
    }

    /**
     *
     * @param path ファイルパス
     * @param cookies クッキーを保持しているオブジェクト
     * @param excludes 保存すべきでないクッキーキーのリスト
     * @throws IOException
     */
    public static void save(String path, CookieManager cookies, List<String> excludes) throws IOException {

        // 有効期限が切れたクッキーを除去する。
        cookies.removeExpired(new Date());

        String json = excludeNames(cookies, excludes).toJson();

        // 変更があったかチェックする。
        if (!isChanged(json, path)) {
            return;
        }

        try {
            // The write goes through PostDirectory's root directory as well as the target path.
            FileWriteUtil.writeFile(json, path, PostDirectory.getRootDir());
        }
        catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        }
    }

    /**
     * Copies every cookie whose key is not in excludes into a new manager; a null list keeps all
     * of them.
     */
    private static CookieManager excludeNames(CookieManager cookies, List<String> excludes) {
        CookieManager newCookies = new CookieManager();
        List<StoredCookie> list = cookies.getAll();
        for (StoredCookie cookie : list) {
            if (excludes == null || !excludes.contains(cookie.getKey())) {
                newCookies.save(cookie);
            }
        }
        return newCookies;
    }

    private static boolean isChanged(String json, String path) throws IOException {

        // Throws an IOException other than FileNotFoundException.
        String s;
        try {
            s = FileUtil.readPathUtf8(path);
        }
        catch (FileNotFoundException e) {
            return true;
        }

        // A byte-for-byte text match counts as unchanged, so reordering the JSON would count as a
        // change.
        return !json.equals(s);
    }
}
