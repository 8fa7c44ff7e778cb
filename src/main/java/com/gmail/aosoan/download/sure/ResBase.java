/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.gmail.aosoan.download.sure;

public abstract class ResBase {
}
