package coroutine;

import kotlin.coroutines.CoroutineContext;

/**
 * Callback that hands a coroutine its result and exposes its context.
 */
public interface Continuation extends kotlin.coroutines.Continuation {

    // Resumes the coroutine with the given result.
    void resumeWith(Object result);

    /**
     * The context of the coroutine that corresponds to this continuation.
     */
    CoroutineContext getContext();

}
