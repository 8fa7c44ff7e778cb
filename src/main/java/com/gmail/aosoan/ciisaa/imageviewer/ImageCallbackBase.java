/*
 * Empty abstract base with no members that shows an intended type.
 */
package com.gmail.aosoan.ciisaa.imageviewer;

public abstract class ImageCallbackBase {}
