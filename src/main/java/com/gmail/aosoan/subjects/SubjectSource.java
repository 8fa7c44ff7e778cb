/*
 * Empty abstract base type for subject sources; it declares no members.
 */
package com.gmail.aosoan.subjects;

public abstract class SubjectSource {}
