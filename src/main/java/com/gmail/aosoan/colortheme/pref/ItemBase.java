/*
 * Declares an empty abstract class that adds no fields or behavior.
 */
package com.gmail.aosoan.colortheme.pref;

public abstract class ItemBase {
}
