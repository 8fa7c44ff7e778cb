package com.gmail.aosoan.download.sure;

/**
 * Holds no members.
 */
public abstract class StubBase {
}
