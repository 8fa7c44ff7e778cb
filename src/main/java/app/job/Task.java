/*
 * Base for work run by a Worker; it holds the Job whose canceled flag the worker checks before
 * calling execute.
 */
package app.job;

public abstract class Task {
    private final Job request;

    public Task(Job request) {
        this.request = request;
    }

    public Job getRequest() {
        return request;
    }

    public abstract void abort();

    public abstract void execute() throws InterruptedException;
}
