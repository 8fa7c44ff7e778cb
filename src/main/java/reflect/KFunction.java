package reflect;

import a1.c_2;

/**
 * Callable with function-specific modifiers.
 */
public interface KFunction extends KCallable, c_2 {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
