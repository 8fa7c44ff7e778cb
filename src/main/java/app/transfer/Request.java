/*
 * Job owner naming a url and its group, plus a Result that the download task sets to the saved
 * file path or null. Both result accessors lock this object.
 */
package app.transfer;

import app.job.Job;

public class Request extends Job.JobOwner {
    public static class Result {
        public final String value;

        Result(String value) {
            super();
            this.value = value;
        }
    }

    public final String group;
    public final String url;
    private Result result;

    Request(String url, String group) {
        super();
        this.url = url;
        this.group = group;
    }

    synchronized Result getResult() {
        return result;
    }

    synchronized void setResult(Result result) {
        this.result = result;
    }
}
