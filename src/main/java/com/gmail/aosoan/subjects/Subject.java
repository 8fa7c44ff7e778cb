/*
 * Holds one subject entry: an id, a name, a timestamp, body text and a mutable rating. It also
 * keeps lazily built display strings for the id, rating and percent, and each is cached until a
 * setter or invalidate clears it. Subjects sort newest first through compareTo. Search matching
 * runs over the text and yields null for hidden entries. updatePercent must run before getPercent
 * or getPercentText give a meaningful value, because percent stays 0 until then.
 */
package com.gmail.aosoan.subjects;

import app.helpers.DottedNumbers;
import search.SearchMatcher;

public class Subject implements Comparable {
	final int id;
    final String name;
    final long timestamp;
    final String text;
    /**
     * startIndex and endIndex use -1 as "no range"; setRange fills them and resetRange restores
     * -1.
     */
    int startIndex = -1;
    int endIndex = -1;
    /**
     * Bit 0x2 marks the subject for SubjectSortedList.getFlagged.
     */
    int flags;
    /**
     * Any nonzero value hides the subject: matchRange returns null and
     * SubjectSortedList.removeHidden drops it.
     */
    int hidden;
    private int rating;
    private int percent;
    private String ratingText;
    private String percentText;
    private String idText;
    /**
     * One static builder is reused by every getPercentText call and cleared before each use.
     */
    private static final StringBuilder sharedBuilder 
    		= new StringBuilder();
    
    /**
     * The timestamp is whatever DottedNumbers.parseLeadingLong reads from the front of the name.
     */
    public Subject(int id, String name, String text, 
    		int rating) {
        this(id, name, 
        		DottedNumbers.parseLeadingLong(name), 
        		text, 
        		rating);
    }
    
    public Subject(int id, String name, long timestamp, 
    		String text,
            int rating) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.text = text;
        this.rating = rating;
    }
    
    // Newer subjects sort first.
    public int compareByTime(Subject other) {
        // The sign of the long difference is mapped to -1, 0 or 1 rather than cast, because the
        // difference need not fit in an int.
        long diff = timestamp - other.timestamp;
        if (diff < 0) {
		    return 1;
		}
        if (diff > 0) {
		    return -1;
		}
        return 0;
    }
    
    @Override
    public int compareTo(Object other) {
        return compareByTime((Subject)other);
    }
    
    void clearRatingText() {
        ratingText = null;
    }
    
    void invalidate() {
        ratingText = null;
        percentText = null;
    }
    
    void resetRange() {
        endIndex = -1;
        startIndex = -1;
    }
    
    // Rating per elapsed time, in tenths.
    void updatePercent(long now) {
        // A negative age is clamped to 0, and the +59 keeps the divisor at 59 or more, so the
        // division never divides by zero.
        long delta = now - timestamp;
        if (delta < 0) {
            delta = 0;
        }
        // Example: rating 3 and delta 8641 give 3*864000/8700 = 297, which getPercentText shows as
        // "29.7".
        percent = (int) (rating * 864000L/(delta + 59));
        // The cached text is dropped so the next getPercentText call rebuilds it from the new
        // percent.
        percentText = null;
    }
    
    public int getRating() {
        return rating;
    }
    
    String getRatingText() {
    	String cached = ratingText;
        if (cached != null) {
            return cached;
        }
        cached = Integer.toString(rating);
        ratingText = cached;
        return cached;
    }
    
    int getPercent() {
        return percent;
    }
    
    String getPercentText() {
    	String cached = percentText;
        if (cached != null) {
            return cached;
        }
        int p = getPercent();
        StringBuilder sb = sharedBuilder;
        sb.setLength(0);
        // Values under 10 get a "0." prefix, so 7 becomes "0.7"; larger values get a dot before
        // the last digit, so 297 becomes "29.7".
        if (p < 10) {
            sb.append("0.");
            sb.append(p);
        } else {
        	sb.append(p);
        	sb.insert(sb.length() - 1, '.');
        }
        cached = sb.toString();
        percentText = cached;
        return cached;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    String getIdText() {
    	String cached = idText;
        if (cached != null) {
            return cached;
        }
        cached = Integer.toString(id);
        idText = cached;
        return cached;
    }
    
    public String getText() {
        return text;
    }
    
    SearchMatcher.MatchResult match(SearchMatcher matcher) {
        // Searches the whole text, from 0 to its length.
        return matchRange(matcher, 0, text.length());
    }
    
    SearchMatcher.MatchResult matchRange(SearchMatcher matcher, 
    		int start, int end) {
        if (hidden != 0) {
            return null;
        }
        // Each call copies the text into a new char array before handing it to the matcher.
        char[] buf = text.toCharArray();
        return matcher.searchForward(buf, start, end);
    }
    
    void setRating(int rating) {
        this.rating = rating;
        // The cached rating string is dropped so getRatingText reflects the new value.
        clearRatingText();
    }
    
    void setRange(int start, int end) {
        startIndex = start;
        endIndex = end;
    }
}
