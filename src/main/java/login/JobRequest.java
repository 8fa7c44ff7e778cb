package login;

import app.job.Job;

/**
 * Job owner of one login: the user name and password in, the result out. The result is
 * synchronized because the login thread writes it while the screen reads it.
 */
public class JobRequest extends Job.JobOwner {

	/**
	 * code 0 is a login with its session id; code 1 a failure with its message.
	 */
	public static class RequestResult {
		/**
		 * code stays 0 unless a failure sets it to 1.
		 */
		public int code;
		public String message;
		public String sessionId;
	}

	final String user;
	final String password;
	/**
	 * Null until the login thread calls setResult.
	 */
	private RequestResult result;

	public JobRequest(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * Returns null until setResult has been called.
	 */
	public synchronized RequestResult getResult() {
		return result;
	}

	synchronized void setResult(RequestResult result) {
		this.result = result;
	}
}
