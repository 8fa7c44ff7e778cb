package reflect;

import java.util.List;
import java.util.Map;

import reflect.a_2;
import reflect.f_2;
import reflect.g_2;

/**
 * Something that can be invoked with positional or named arguments and describes its signature.
 */
public interface KCallable extends a_2 {
    Object call(Object... args);

    Object callBy(Map args);

    List getParameters();

    f_2 getReturnType();

    List getTypeParameters();

    g_2 getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
