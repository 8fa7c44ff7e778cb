/*
 * Uses the end of an ArrayList as the top of a LIFO stack; index 0 is the bottom, and peek and pop
 * throw EmptyStackException when it is empty.
 */
package app.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

public class ObjectStack extends ArrayList {
    public Object peek() {
        int last = this.size() - 1;
        if (last < 0) {
            throw new EmptyStackException();
        } else {
            return this.get(last);
        }
    }

    public Object pop() {
        int last = this.size() - 1;
        if (last < 0) {
            throw new EmptyStackException();
        } else {
            return this.remove(last);
        }
    }

    public Object push(Object item) {
        this.add(item);
        return item;
    }
}
