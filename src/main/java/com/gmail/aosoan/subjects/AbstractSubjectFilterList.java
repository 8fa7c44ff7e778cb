/*
 * Declares an empty abstract base class for subject filter lists, with no members or behavior.
 */
package com.gmail.aosoan.subjects;

public abstract class AbstractSubjectFilterList 
{
	
}
