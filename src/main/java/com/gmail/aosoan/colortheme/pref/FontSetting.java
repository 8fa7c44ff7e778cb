/*
 * Holds one slot's font configuration and moves it to and from the default SharedPreferences.
 * Slots 1 to 7 each have their own preference keys and resource defaults, looked up through the
 * switch helpers. setContext must run first, because every helper, load, save and familyLabel read
 * the static appContext. load turns stored strings into typed fields (family index, nullable Uri,
 * size clamped to 5..40), and save writes them back in the same string forms.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.base.ResIds;
import com.gmail.aosoan.util.AoLog;

public class FontSetting {
    /**
     * Shared by all instances and null until setContext is called; every static method here
     * dereferences it.
     */
    private static Context appContext;
    /**
     * Only 1 to 7 match a case in the key and default helpers; any other slot gets null keys and
     * defaults.
     */
    final int slot;
    /**
     * Index form of the family: 0 sans, 1 serif, 2 monospace, converted by familyIndex and
     * familyName.
     */
    final int fontFamily;
    final boolean enabled;
    final String fontName;
    /**
     * Null when the stored URI string is empty.
     */
    final Uri fontUri;
    /**
     * load keeps this within 5..40, but the constructor itself accepts any value.
     */
    final int fontSize;

    FontSetting(int slot,int family,boolean enabled,String name,Uri uri,int fontsize) {
        this.slot=slot;
        this.fontFamily=family;
        this.enabled=enabled;
        this.fontName=name;
        this.fontUri=uri;
        this.fontSize=fontsize;
    }
    /**
     * Returns null for a slot outside 1..7, as do the other string default and key helpers below.
     */
    private static String defaultName(int slot){
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.defaultFontNameSlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.defaultFontNameSlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.defaultFontNameSlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.defaultFontNameSlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.defaultFontNameSlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.defaultFontNameSlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.defaultFontNameSlot7);
        }
        return null;
    }
    /**
     * load calls length() on the value it reads, so the default for a valid slot must be non-null;
     * an empty string means no URI.
     */
    private static String defaultUri(int slot){
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.defaultFontUriSlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.defaultFontUriSlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.defaultFontUriSlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.defaultFontUriSlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.defaultFontUriSlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.defaultFontUriSlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.defaultFontUriSlot7);
        }
        return null;
    }
    /**
     * Defaults are strings because the size is stored as a string and parsed in load.
     */
    private static String defaultSize(int slot){
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.defaultFontSizeSlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.defaultFontSizeSlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.defaultFontSizeSlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.defaultFontSizeSlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.defaultFontSizeSlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.defaultFontSizeSlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.defaultFontSizeSlot7);
        }
        return null;
    }
    private static String defaultFamily(int slot){
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.defaultFontFamilySlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.defaultFontFamilySlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.defaultFontFamilySlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.defaultFontFamilySlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.defaultFontFamilySlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.defaultFontFamilySlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.defaultFontFamilySlot7);
        }
        return null;
    }
    /**
     * Reads boolean resources through ResIds.ArrayIds and falls back to false for an unknown slot.
     */
    private static boolean defaultEnabled(int slot){
        Resources resId= appContext.getResources();
        switch(slot){
            case 1: return resId.getBoolean(ResIds.ArrayIds.defaultFontEnabledSlot1);
            case 2: return resId.getBoolean(ResIds.ArrayIds.defaultFontEnabledSlot2);
            case 3: return resId.getBoolean(ResIds.ArrayIds.defaultFontEnabledSlot3);
            case 4: return resId.getBoolean(ResIds.ArrayIds.defaultFontEnabledSlot4);
            case 5: return resId.getBoolean(ResIds.ArrayIds.defaultFontEnabledSlot5);
            case 6: return resId.getBoolean(ResIds.ArrayIds.defaultFontEnabledSlot6);
            case 7: return resId.getBoolean(ResIds.ArrayIds.defaultFontEnabledSlot7);
        }
        return false;
    }

    /**
     * Each field is stored under its own per-slot key read from string resources, so the seven
     * slots never share a preference entry.
     */
    private static String nameKey(int slot) {
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.keyFontNameSlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.keyFontNameSlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.keyFontNameSlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.keyFontNameSlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.keyFontNameSlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.keyFontNameSlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.keyFontNameSlot7);
        }
        return null;
    }

    private static String uriKey(int slot) {
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.keyFontUriSlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.keyFontUriSlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.keyFontUriSlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.keyFontUriSlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.keyFontUriSlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.keyFontUriSlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.keyFontUriSlot7);
        }
        return null;
    }

    private static String sizeKey(int slot) {
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.keyFontSizeSlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.keyFontSizeSlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.keyFontSizeSlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.keyFontSizeSlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.keyFontSizeSlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.keyFontSizeSlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.keyFontSizeSlot7);
        }
        return null;
    }

    private static String familyKey(int slot) {
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.keyFontFamilySlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.keyFontFamilySlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.keyFontFamilySlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.keyFontFamilySlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.keyFontFamilySlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.keyFontFamilySlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.keyFontFamilySlot7);
        }
        return null;
    }

    private static String enabledKey(int slot) {
        switch(slot){
            case 1: return appContext.getString(ResIds.ResourceIds.keyFontEnabledSlot1);
            case 2: return appContext.getString(ResIds.ResourceIds.keyFontEnabledSlot2);
            case 3: return appContext.getString(ResIds.ResourceIds.keyFontEnabledSlot3);
            case 4: return appContext.getString(ResIds.ResourceIds.keyFontEnabledSlot4);
            case 5: return appContext.getString(ResIds.ResourceIds.keyFontEnabledSlot5);
            case 6: return appContext.getString(ResIds.ResourceIds.keyFontEnabledSlot6);
            case 7: return appContext.getString(ResIds.ResourceIds.keyFontEnabledSlot7);
        }
        return null;
    }

    /**
     * Keeps the application context rather than the one passed in, so the static field does not
     * hold a caller such as an Activity alive.
     */
    public static void setContext(Context context) {
        appContext=context.getApplicationContext();
    }

    /**
     * Each read falls back to the slot's resource default when no value is stored, so a
     * never-saved slot loads its defaults.
     */
    static FontSetting load(int slot){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Family is stored as a name; any string other than "serif" or "monospace" maps to index
        // 0.
        int family=familyIndex(preferences.getString(familyKey(slot), defaultFamily(slot)));
        boolean enabled=preferences.getBoolean(enabledKey(slot), defaultEnabled(slot));
        String name=preferences.getString(nameKey(slot), defaultName(slot));
        String str= preferences.getString(uriKey(slot), defaultUri(slot));
        Uri uri = str.length() > 0 ? Uri.parse(str) : null;
        int fontsize;
        String strfontsize= preferences.getString(sizeKey(slot), defaultSize(slot));
        // A non-numeric stored or default size is logged and replaced by 18.
        try{
            fontsize = Integer.parseInt(strfontsize);
        }catch(NumberFormatException e){
            AoLog.d(e.toString());
            fontsize=18;
        }
        // Clamp to 5..40: "3" becomes 5, "64" becomes 40, "abc" becomes 18, then stays 18.
        if(fontsize<5)fontsize=5;
        else if(fontsize>40)fontsize=40;

        return new FontSetting(slot, family, enabled, name, uri, fontsize);
    }

    /**
     * Inverse of familyIndex for 1 and 2; every other index, including 0, is written as "sans",
     * which loads back as 0.
     */
    private static String familyName(int index){
        switch(index){
            case 1: return "serif";
            case 2: return "monospace";
        }
        return "sans";
    }
    private static int familyIndex(String family){
        if(family.equals("monospace"))return 2;
        if(family.equals("serif"))return 1;
        return 0;
    }
    /**
     * Maps a stored family name to its display string, with the same fallback to sans as
     * familyIndex.
     */
    static String familyLabel(String family){
        if(family.equals("monospace"))return appContext.getString(ResIds.ResourceIds.fontFamilyMonospace);
        if(family.equals("serif"))return appContext.getString(ResIds.ResourceIds.fontFamilySerif);
        return appContext.getString(ResIds.ResourceIds.fontFamilySans);
    }
    /**
     * All fields go through one editor, and the commit in finally writes whatever was put even if
     * a later put throws.
     */
    static void save(FontSetting fontSetting){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();
        try{
            int slot=fontSetting.slot;

            editor.putString(familyKey(slot), familyName(fontSetting.fontFamily));

            editor.putBoolean(enabledKey(slot), fontSetting.enabled);

            editor.putString(nameKey(slot), fontSetting.fontName);

            // With a null URI no value is put, so the previously stored URI string stays and a
            // later load returns that old URI, not null.
            if (null != fontSetting.fontUri) {
                editor.putString(uriKey(slot), fontSetting.fontUri.toString());
            }

            // Stored as a string so load can read it back with getString and parseInt.
            String size= Integer.toString(fontSetting.fontSize);
            editor.putString(sizeKey(slot), size);
        }finally{
            // commit writes synchronously before save returns.
            editor.commit();
        }
    }

    /**
     * Compares every field, treating two null names or two null URIs as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof FontSetting))return false;
        FontSetting fs=(FontSetting)object;

        if(slot!=fs.slot)return false;

        if(fontFamily!=fs.fontFamily)return false;
        if(enabled!=fs.enabled)return false;
        if(fontName==null){
            if(fs.fontName!=null)return false;
        }else{
            if(!fontName.equals(fs.fontName))return false;
        }
        if(fontUri==null) {
            if(fs.fontUri!=null)return false;
        }else{
            if(!fontUri.equals(fs.fontUri))return false;
        }
        if(fontSize!=fs.fontSize)return false;

        return true;
    }
}
