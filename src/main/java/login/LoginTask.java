/*
 * Runs one login as a Job2 task. createJob wraps a JobRequest, execute starts it, and createTask
 * gives a LoginRunner. The runner posts the ID and password form in Shift_JIS to Ch2Site's default
 * base URL and stores a RequestResult back on the request. Listener turns the job's finish into
 * onJobDone.
 */
package login;

import app.http.FormField;
import app.job.Job;
import app.job.Job2;
import app.job.Task;
import app.source.Ch2Site;
import com.gmail.aosoan.util.AoLog;
import http.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one login on its own thread, against the 2ch login server. It answers "SESSION-ID=<id>" on
 * success and "SESSION-ID=ERROR:<reason>" when the user or password is refused.
 */
public class LoginTask extends Job2 {

	private static final String SESSION_PREFIX = "SESSION-ID=";
	private static final String ERROR_PREFIX = "ERROR";

	/**
	 * Reports only the end of the login; progress is ignored.
	 */
	public static abstract class Listener implements Job2.JobListener {
		public abstract void onJobDone(Job job);

		@Override
		public void onProgress(Job job) {
		}

		@Override
		public void onFinished(Job job) {
			onJobDone(job);
		}
	}

	public static Job createJob(JobRequest request) {
		return new Job(request);
	}

	public boolean execute(Job job) {
		return start(job);
	}

	@Override
	protected Task createTask(Job request) {
		return new LoginRunner(request);
	}

	private static class LoginRunner extends Task {
		private final HttpClient client = new HttpClient();

		LoginRunner(Job request) {
			super(request);
		}

		@Override
		public void abort() {
			// Abort acts only by shutting down this task's own client, the one execute sends
			// through.
			client.shutdown();
		}

		@Override
		public void execute() throws InterruptedException {
			JobRequest request = (JobRequest)getRequest().getOwner();
			List<FormField> params = new ArrayList<FormField>();
			params.add(new FormField("ID", request.user));
			params.add(new FormField("PW", request.password));
			HttpClient.ClientResponse response = client.buildRequest(Ch2Site.getDefaultBaseUrl(), null, null, params, "Shift_JIS");

			JobRequest.RequestResult result = new JobRequest.RequestResult();
			String body = response.getBody();
			// A transport failure, any state other than 0, takes precedence over the body; the
			// message comes from the client.
			if (response.getState() != 0) {
				result.code = 1;
				result.message = response.getErrorMessage();
			} else if (body == null || !body.startsWith(SESSION_PREFIX)
					|| body.startsWith(ERROR_PREFIX, SESSION_PREFIX.length())) {
				// Reached for a missing body, a body without the prefix, or one whose value begins
				// with ERROR, e.g. "SESSION-ID=ERROR:bad pw"; the raw body becomes the message.
				AoLog.logDebug("login refused: " + body);
				result.code = 1;
				result.message = body;
			} else {
				// code stays 0 from the new result; e.g. "SESSION-ID=abc\n" gives "abc" once the
				// prefix is cut and trim drops the newline.
				result.sessionId = body.substring(SESSION_PREFIX.length()).trim();
			}
			request.setResult(result);
		}
	}
}
