/*
 * Declares an empty abstract base type with no members.
 */
package com.gmail.aosoan.colortheme.pref;

public abstract class ThemeBase
{
}
