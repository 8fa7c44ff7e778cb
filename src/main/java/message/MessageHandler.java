/*
 * Wraps an Android Handler so subclasses receive each message as a MessageWrapper in onMessage.
 * The obtain, send and cancel calls forward to that handler by "what" code. The no-argument
 * Handler binds to the creating thread's Looper, so onMessage runs on that thread.
 */
package message;

import android.os.Handler;
import android.os.Message;

public abstract class MessageHandler {
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            MessageHandler.this.onMessage(new MessageWrapper(message));
        }
    };
    public abstract void onMessage(MessageWrapper message);

    public MessageWrapper obtainMessage(int what) {
        Message msg = handler.obtainMessage(what);
        return new MessageWrapper(msg);
    }

    public void cancelMessages(int what) {
        handler.removeMessages(what);
    }

    public void sendMessage(MessageWrapper msg) {
        handler.sendMessage(msg.getMessage());
    }

    public void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }
}
