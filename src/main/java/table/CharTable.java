package table;

/**
 * Characters of a URL inside an HTML attribute, indexed by any char: printable ASCII except the
 * space, quotes and angle brackets that end the attribute.
 */
public abstract class CharTable {
    /**
     * One entry per char value, so any char indexes it without a range check.
     */
    public static final boolean[] delimiters = new boolean[0x10000];

    static {
        // '!' to '~' is printable ASCII without the space.
        for (char c = '!'; c <= '~'; c++) delimiters[c] = true;
        delimiters['"'] = false;
        delimiters['\''] = false;
        delimiters['<'] = false;
        delimiters['>'] = false;
    }
}
