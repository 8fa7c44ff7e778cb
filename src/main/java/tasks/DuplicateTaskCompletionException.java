/*
 * Builds an exception that describes how a Play services Task had already completed, for reporting
 * an attempt to complete it again.
 */
package tasks;

import com.google.android.gms.tasks.Task;

/**
 * Signals that a {@link Task} is already complete and cannot have its value set again.
 */
public final class DuplicateTaskCompletionException
        extends IllegalStateException {

    /**
     * Private, so instances come only from completedTaskException.
     */
    private DuplicateTaskCompletionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Returns the exception rather than throwing it, leaving the caller to throw. An incomplete
     * task yields a plain IllegalStateException instead.
     */
    public static IllegalStateException completedTaskException(Task task) {
        if (!task.isComplete()) {
            return new IllegalStateException(
                    "DuplicateTaskCompletionException can only be created from completed Task.");
        }

        final Exception exception = task.getException();
        // Failure is checked first, then success, then cancellation. Example: a successful task
        // with result 42 gives the message Complete with: result 42 and a null cause.
        final String reason;
        if (exception != null) {
            reason = "failure";
        } else if (task.isSuccessful()) {
            final Object result = task.getResult();
            reason = "result " + result;
        } else if (task.isCanceled()) {
            reason = "cancellation";
        } else {
            reason = "unknown issue";
        }

        return new DuplicateTaskCompletionException("Complete with: " + reason, exception);
    }
}
