/*
 * Thin wrapper over the Play services TaskCompletionSource. Each method forwards to the wrapped
 * instance, whose task these setters complete.
 */
package tasks;

import com.google.android.gms.tasks.Task;

/**
 * Source for a Task.
 **/
public class TaskCompletionSource {
    private final com.google.android.gms.tasks.TaskCompletionSource task = new com.google.android.gms.tasks.TaskCompletionSource();

    public Task getTask() {
        return task.getTask();
    }

    public void setResult(Object result) {
        task.setResult(result);
    }

    /**
     * The try variants return false instead of failing when the task is already complete.
     */
    public boolean trySetException(Exception e) {
        return task.trySetException(e);
    }

    public boolean trySetResult(Object result) {
        return task.trySetResult(result);
    }
}
