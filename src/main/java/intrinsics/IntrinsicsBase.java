/*
 * Exposes the Kotlin runtime's COROUTINE_SUSPENDED marker through a static getter for Java
 * callers.
 */
package intrinsics;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

abstract class IntrinsicsBase extends CoroutineStarter {
    
    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
