/*
 * Static, mutable integer fields exposing styleable attribute arrays, including the icon font
 * button attributes and its font resource index from R.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

abstract public class ArrayIds2 {
    public static int b;
    public static int [] a = { 2130903195 };
    public static int [] c = { 2130903099, 2130903215, 2130903216 };
    public static int[] attributes = R.styleable.IconFontButton;
    public static int fontResourceAttr = R.styleable.IconFontButton_fontResource;
}
