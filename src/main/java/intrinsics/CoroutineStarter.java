package intrinsics;

import coroutine.Continuation;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

abstract class CoroutineStarter {
    /**
     * Creates the coroutine of block on receiver, not yet started; resuming the result runs it and
     * hands its outcome to completion.
     */
    static Continuation startCoroutine(Function2 block, Object receiver, Continuation completion) {
        // Creating does not run the block. Unintercepted means the first resume runs it on the
        // calling thread, not through a dispatcher.
        kotlin.coroutines.Continuation created =
                kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
        // Each resume and context lookup goes straight to the created coroutine.
        return new Continuation() {
            @Override
            public void resumeWith(Object result) {
                created.resumeWith(result);
            }

            @Override
            public CoroutineContext getContext() {
                return created.getContext();
            }
        };
    }
}
