/*
 * Finds the entry that corresponds to an OwnPost, either among a thread's posts or in a subject
 * list. Both searches collect the matching entries with their time distance and return the index
 * of the nearest one. create picks the subclass whose matchesPrefix decides how closely a body
 * must match.
 */
package app.galdenor;

import app.util.DefaultChecks;
import app.util.NullSafe;
import app.util.SortedList;
import com.gmail.aosoan.download.sure.SureItem;
import com.gmail.aosoan.download.sure.ResList;
import com.gmail.aosoan.subjects.Subject;

import java.util.List;

public abstract class PostMatcher
{
    protected PostMatcher()
    {
    }

    /**
     * Levels 2 and 3 get loose matching; every other value, including unknown ones, gets exact
     * matching.
     */
    public static PostMatcher create(int matchLevel)
    {
        if ((matchLevel == 2) || (matchLevel == 3))
        {
            return new LoosePostMatcher();
        }
        return new ExactPostMatcher();
    }

    /**
     * Two values that DefaultChecks.isEmpty reports as empty match even if they differ; otherwise
     * NullSafe.equal decides.
     */
    private boolean sameText(String a, String b)
    {
        if (DefaultChecks.isEmpty(a) && DefaultChecks.isEmpty(b))
        {
            return true;
        }
        return NullSafe.equal(a, b);
    }

    /**
     * Looks for a post after the given number whose mail and body match, and whose time is
     * nearest to the given time. It is accepted only if the gap is at most 10000 in the same units
     * as getNumericId (milliseconds).
     */
    public int findNearestInThread(ResList itemList,
            OwnPost identity)
    {
        // Only posts numbered above the own post's number are searched, and a negative index means
        // there are none.
        int offset = itemList.ceilingIndex(identity.number + 1);
        if (offset < 0) return -1;

        SortedList candidates = new SortedList();
        String mail = identity.mail;
        String text = identity.body;
        long time = identity.time;

        for (int j = itemList.size() - 1; j >= offset; --j)
        {
            SureItem candidate = (SureItem) itemList.get(j);
            // matchesPrefix receives the candidate's full text as the prefix and the own body as
            // the text checked against it.
            if (sameText(candidate.mail, mail)
                    && matchesPrefix(candidate.getFullText().toString(), text))
            {
                long t = candidate.getNumericId();
                // Posts without a positive id cannot be timed and are skipped.
                if (t <= 0) continue;

                long diff = t - time;
                if (diff < 0) diff = -diff;
                candidates.insertSorted(new Candidate(j, diff), true);
            }
        }

        // Candidates order by distance, so the first one is the nearest. For example, ids 4000 and
        // 12500 against time 0 give distances 4000 and 12500, and the first wins; 12500 on its own
        // would be rejected.
        if ((candidates.size() > 0)
                && (((Candidate) candidates.get(0)).distance <= 10000))
        {
            return ((Candidate) candidates.get(0)).index;
        }
        return -1;
    }

    public int findNearestIndex(List itemList, OwnPost identity)
    {
        String subject = identity.title;
        // Without a title there is nothing to compare, so the result is -1.
        if (subject == null) return -1;

        long time = identity.time;
        SortedList candidates = new SortedList();
        int count = itemList.size();

        for (int j = 0; j < count; ++j)
        {
            Subject item = (Subject) itemList.get(j);
            if (item.getText().equals(subject))
            {
                // Subject timestamps are scaled by 1000 to the units of identity.time, e.g.
                // timestamp 5 against time 5200 gives distance 200. Unlike the thread search, no
                // distance limit applies here.
                long diff = 1000l*item.getTimestamp()-time;
                if (diff < 0) diff = -diff;
                candidates.insertSorted(new Candidate(j, diff), true);
            }
        }

        if (candidates.size() > 0)
        {
            return ((Candidate) candidates.get(0)).index;
        }

        return -1;
    }

    protected abstract boolean matchesPrefix(
            String pref, String text);

    private static class Candidate implements Comparable
    {
        final int index;
        final long distance;

        Candidate(int i, long t)
        {
            index = i;
            distance = t;
        }

        public int compareDistance(Candidate other)
        {
            // The sign of the long difference is returned instead of casting it to int, which
            // could cut off its high bits.
            long v = distance - other.distance;
            if (v < 0) return -1;
            if (v > 0) return 1;
            return 0;
        }

        @Override
        public int compareTo(Object rhs)
        {
            return compareDistance((Candidate) rhs);
        }
    }
}
