package com.gmail.aosoan.colortheme.pref;

/**
 * The settings under the name most callers use: the members are those of AppSettings.
 */
public abstract class AppPrefs extends AppSettings {
}
