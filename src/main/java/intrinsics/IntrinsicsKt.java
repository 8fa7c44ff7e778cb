/*
 * Offers static Java entry points. createCoroutineUnintercepted passes the block, receiver and
 * completion straight to CoroutineStarter.startCoroutine, and getCOROUTINE_SUSPENDED forwards to
 * the parent class's getter.
 */
package intrinsics;

import coroutine.Continuation;

import kotlin.jvm.functions.Function2;

public abstract class IntrinsicsKt extends IntrinsicsBase {
    
    public static Continuation createCoroutineUnintercepted(Function2 $this$createCoroutineUnintercepted, Object receiver, Continuation completion) {
        return CoroutineStarter.startCoroutine($this$createCoroutineUnintercepted, receiver, completion);
    }
    
    public static Object getCOROUTINE_SUSPENDED() {
        return IntrinsicsBase.getCOROUTINE_SUSPENDED();
    }
}
