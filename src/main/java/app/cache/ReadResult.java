/*
 * Pairs a read status with a response list that can be taken out once.
 */
package app.cache;

public class ReadResult {
    public final int status;
    private com.gmail.aosoan.download.sure.ResList result;

    ReadResult(int status, com.gmail.aosoan.download.sure.ResList result) {
        this.status = status;
        this.result = result;
    }

    /**
     * Hands over the list and clears the reference, so a second call returns null.
     */
    public com.gmail.aosoan.download.sure.ResList takeResult() {
        com.gmail.aosoan.download.sure.ResList taken = this.result;
        this.result = null;
        return taken;
    }
}
