package intrinsics;

import coroutine.Continuation;

import functions.SuspendBlock;

public abstract class IntrinsicsKt extends IntrinsicsBase {
    
    /**
     * Passes straight to CoroutineStarter.startCoroutine.
     */
    public static Continuation createCoroutineUnintercepted(SuspendBlock $this$createCoroutineUnintercepted, Object receiver, Continuation completion) {
        return CoroutineStarter.startCoroutine($this$createCoroutineUnintercepted, receiver, completion);
    }
    
    public static Object getCOROUTINE_SUSPENDED() {
        return IntrinsicsBase.getCOROUTINE_SUSPENDED();
    }
}
