/*
 * Holds one pattern with its group id and flag bits and renders it as a regex group; appendTo
 * writes into a caller's builder, and the two comparisons differ in which fields they check.
 */
package com.gmail.aosoan.colortheme.pref;

import regex.Regex;

public class PatternSpec {
    public final long id;
    public final int groupId;
    public final String pattern;
    public final int flags;

    public PatternSpec(long id, int groupId, String pattern, int flags) {
        this.id = id;
        this.groupId = groupId;
        this.pattern = pattern;
        this.flags = flags;
    }

    /**
     * Ignores id; true only when groupId, pattern text and every flag bit match.
     */
    boolean sameAs(PatternSpec other) {
        if (groupId == other.groupId) {
            if (! pattern.equals(other.pattern)) {
                return false;
            }
            return (flags == other.flags);
        }
        return false;
    }

    public void appendTo(StringBuilder sb) {
        sb.append("(?");
        // Bit 2 clear adds i and bit 4 clear adds I; for example, flags 0 gives "(?iI:" and flags
        // 6 gives "(?:".
        if (0 == (flags & 2)) {
            sb.append('i');
        }
        if (0 == (flags & 4)) {
            sb.append('I');
        }
        sb.append(':');
        // Bit 1 set: pattern is appended as is; otherwise it is escaped.
        boolean literal = (flags & 1) != 0;
        sb.append(literal ? pattern : Regex.escape(pattern));
        sb.append(')');
    }

    /**
     * Compares only bit 1 and the text; for example, flags 1 and 7 with equal text match.
     */
    boolean sameTextAndCase(PatternSpec other) {
        if ((flags & 1) != 0) {
            if ((other.flags & 1) == 0) {
                return false;
            }
        } else {
            if ((other.flags & 1) != 0) {
                return false;
            }
        }
        return pattern.equals(other.pattern);
    }

    public String toString() {
        return pattern;
    }
}
