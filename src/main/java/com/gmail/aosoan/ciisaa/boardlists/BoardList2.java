/*
 * Holds an ordered, named list of SubjectInfo entries plus a flag, and reports whether the list,
 * name or flag changed since the last markSaved. Two lookup maps, one keyed by resolveCachedPath
 * and one by resolveStoragePath, are built on first lookup. Add, insert and remove keep them in
 * step after that, and clearSubjects drops them. Most mutators are package-private, so code in
 * this package edits the list and other code reads it.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import app.util.ModTrackingList;

import com.gmail.aosoan.subjects.SubjectInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BoardList2
{
	private final ModTrackingList subjects = new ModTrackingList();
	/**
	 * Keyed by resolveCachedPath; null until getById first runs, and while null, index updates
	 * skip it.
	 */
	private HashMap idIndex;
	/**
	 * Keyed by resolveStoragePath rather than getName; null until getByName first runs.
	 */
	private HashMap nameIndex;
	private String name;
	private String savedName;
	private boolean flagged;
	private boolean savedFlag;

	public BoardList2(String name) { this(name, false); }

	public BoardList2(String name, boolean flagged)
	{
		this.name = name;
		this.flagged = flagged;
		markSaved();
	}

	/**
	 * Makes the current state the baseline: it clears the list's modification mark and copies name
	 * and flag, so hasChanges is false until the next edit. The constructor calls it so a new list
	 * starts unchanged.
	 */
	public void markSaved()
	{
		subjects.clearModified();
		savedName = name;
		savedFlag = flagged;
	}

	/**
	 * Renaming back to the saved value, e.g. 'A' to 'B' and then to 'A', counts as no name change.
	 */
	public boolean hasChanges()
	{
		if (subjects.isModified()) return true;
		if (flagged != savedFlag) return true;
		return !(equalsNullSafe(name, savedName));
	}

	public String getName() { return name; }

	void setName(String name)
	{
		this.name = name;
	}

	public boolean isFlagged() { return flagged; }

	void setFlagged(boolean flagged) { this.flagged = flagged; }

	public int size() { return subjects.size(); }

	int indexOf(SubjectInfo si)
	{
		return subjects.indexOf(si);
	}

	/**
	 * Linear scan by getName that returns the first match, or -1. It uses no cached map, so it
	 * reflects the list as it is now.
	 */
	int indexOfName(String name)
	{
		List list = subjects;
		for (int i = 0, n = list.size(); i < n; i++) {
			SubjectInfo si = (SubjectInfo) list.get(i);
			if (si.getName().equals(name)) return i;
		}
		return -1;
	}

	/**
	 * On first use this builds the storage-path map from the whole list, and later calls reuse it.
	 * It returns null when no entry has that key.
	 */
	SubjectInfo getByName(String name)
	{
		if (nameIndex == null) {
			nameIndex = buildNameIndex();
		}
		return (SubjectInfo) nameIndex.get(name);
	}

	SubjectInfo getById(String id)
	{
		if (idIndex == null) {
			idIndex = buildIdIndex();
		}
		return (SubjectInfo) idIndex.get(id);
	}

	public SubjectInfo getSubject(int pos) { return (SubjectInfo) subjects.get(pos); }

	public boolean hasHost(String host)
	{
		for (Iterator i = subjects.iterator(); i.hasNext(); ) {
			SubjectInfo si = (SubjectInfo) i.next();
			if (host.equals(si.getUrl().getHost())) return true;
		}
		return false;
	}

	public void addSubject(SubjectInfo si)
	{
		insertSubject(size(), si);
	}

	/**
	 * The maps are updated after the list insert. If they are still null this does nothing, and
	 * the next lookup builds them from the list.
	 */
	void insertSubject(int pos, SubjectInfo si)
	{
		subjects.add(pos, si);
		indexSubject(si);
	}

	void addSubjects(List list)
	{
		for (Iterator i = list.iterator(); i.hasNext(); ) {
			addSubject((SubjectInfo) i.next());
		}
	}

	SubjectInfo removeAt(int pos)
	{
		SubjectInfo si = (SubjectInfo) subjects.remove(pos);
		unindexSubject(si);
		return si;
	}

	/**
	 * Unindexes even when si isn't in the list, and returns whether the list held it.
	 */
	boolean remove(SubjectInfo si)
	{
		unindexSubject(si);
		return subjects.remove(si);
	}

	void clearSubjects()
	{
		subjects.clear();
		clearIndexes();
	}

	/**
	 * Nulls the maps rather than leaving them empty, so later adds skip indexing and the next
	 * lookup rebuilds from the list.
	 */
	private void clearIndexes()
	{
		if (idIndex != null) {
			idIndex.clear();
			idIndex = null;
		}
		if (nameIndex != null) {
			nameIndex.clear();
			nameIndex = null;
		}
	}

	private void indexSubject(SubjectInfo si)
	{
		if (idIndex != null) {
			idIndex.put(si.resolveCachedPath(), si);
		}
		if (nameIndex != null) {
			nameIndex.put(si.resolveStoragePath(), si);
		}
	}

	private void unindexSubject(SubjectInfo si)
	{
		if (idIndex != null) {
			idIndex.remove(si.resolveCachedPath());
		}
		if (nameIndex != null) {
			nameIndex.remove(si.resolveStoragePath());
		}
	}

	/**
	 * When two subjects share a key, the later one in list order wins.
	 */
	private HashMap buildIdIndex()
	{
		HashMap map = new HashMap();
		for (Iterator i = subjects.iterator(); i.hasNext(); ) {
			SubjectInfo si = (SubjectInfo) i.next();
			map.put(si.resolveCachedPath(), si);
		}
		return map;
	}

	private HashMap buildNameIndex()
	{
		HashMap map = new HashMap();
		for (Iterator i = subjects.iterator(); i.hasNext(); ) {
			SubjectInfo si = (SubjectInfo) i.next();
			map.put(si.resolveStoragePath(), si);
		}
		return map;
	}

	private static boolean equalsNullSafe(Object obj1, Object obj2)
	{
		if (obj1 == null) return obj2 == null;
		return (obj2 == null) ? false : obj1.equals(obj2);
	}
}
