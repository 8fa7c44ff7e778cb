package alrilin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Map;

import okio.Okio;

/**
 * Joins okio's sinks and sources to this package's ones. The two differ only in method names, so
 * each call goes on to the method of the same parameters on the other side, under the name that
 * the rename map gives (or its own).
 */
abstract class StreamAdapters {
    /**
     * Several of this package's names fold onto okio's overloaded write; the parameter types pick
     * the overload.
     */
    static final Map<String, String> TO_OKIO = Map.of("writeFrom", "write", "readTo", "read",
            "writeByteArray", "write", "writeRange", "write", "writeByteString", "write");
    static final Map<String, String> FROM_OKIO = Map.of("write", "writeFrom", "read", "readTo");

    static Sink sinkSocket(Socket socket) throws IOException {
        return (Sink) adapt(Okio.sink(socket), okio.Sink.class, Sink.class, TO_OKIO);
    }

    static Source sourceStream(InputStream input) {
        return (Source) adapt(Okio.source(input), okio.Source.class, Source.class, TO_OKIO);
    }

    static Source sourceSocket(Socket socket) throws IOException {
        return (Source) adapt(Okio.source(socket), okio.Source.class, Source.class, TO_OKIO);
    }

    /**
     * Returns an object of type whose calls go on to target, seen as targetType. A call that
     * returns target itself (the chained writes) returns the new object instead.
     */
    static Object adapt(Object target, Class<?> targetType, Class<?> type, Map<String, String> renames) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Object methods such as equals, hashCode and toString run on the target itself
            // instead of being looked up on targetType.
            Method to = method.getDeclaringClass() == Object.class ? method
                    : targetType.getMethod(renames.getOrDefault(method.getName(), method.getName()),
                            method.getParameterTypes());
            try {
                Object result = to.invoke(target, args);
                // Handing back proxy in place of target keeps chained calls on the adapted object,
                // so the okio object never leaks out.
                return result == target ? proxy : result;
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the target's own exception, such
                // as an IOException.
                throw e.getCause();
            }
        });
    }
}
