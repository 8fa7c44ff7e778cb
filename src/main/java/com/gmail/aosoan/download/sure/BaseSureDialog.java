/*
 * Declares an empty abstract base class that adds no fields or behavior.
 */
package com.gmail.aosoan.download.sure;

public abstract class BaseSureDialog {
}
