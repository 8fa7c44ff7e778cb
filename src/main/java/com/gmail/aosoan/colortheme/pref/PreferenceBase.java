/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.gmail.aosoan.colortheme.pref;

public abstract class PreferenceBase {
}
