/*
 * Abstract base type with no members, declared for font entries.
 */
package com.gmail.aosoan.colortheme.pref;

public abstract class FontItem {}
