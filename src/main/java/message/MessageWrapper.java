/*
 * Wraps an Android Message and reads or writes int and long values in its data Bundle by key. A
 * missing key reads as 0. getMessage is package-private, so only code in this package reaches the
 * underlying message.
 */
package message;

import android.os.Message;

public class MessageWrapper {
    private final Message message;

    MessageWrapper(Message message) {
        this.message = message;
    }

    public int getInt2(String key) {
        return message.getData().getInt(key);
    }
    public long getLong2(String key) {
        return message.getData().getLong(key);
    }
    Message getMessage() {
        return message;
    }
    public int getWhat() {
    	return message.what;
    }
    public void putInt2(String key, int value) {
        message.getData().putInt(key,value);
    }
    public void putLong2(String key, long value) {
        message.getData().putLong(key,value);
    }
}
