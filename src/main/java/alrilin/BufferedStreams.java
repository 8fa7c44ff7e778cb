/*
 * Wraps this package's Sink or Source in okio's buffering: the argument is adapted into the okio
 * type, okio buffers it, and the buffered result is adapted back.
 */
package alrilin;

import okio.Okio;

/**
 * Buffers through okio's own buffered sink and source.
 */
abstract class BufferedStreams {
    static BufferedSink bufferSink(Sink sink) {
        // FROM_OKIO sends okio's write and read calls to this package's writeFrom and readTo.
        okio.Sink raw = (okio.Sink) StreamAdapters.adapt(sink, Sink.class, okio.Sink.class, StreamAdapters.FROM_OKIO);
        // TO_OKIO does the reverse for the buffered object.
        return (BufferedSink) StreamAdapters.adapt(Okio.buffer(raw), okio.BufferedSink.class, BufferedSink.class,
                StreamAdapters.TO_OKIO);
    }

    static BufferedSource bufferSource(Source source) {
        okio.Source raw = (okio.Source) StreamAdapters.adapt(source, Source.class, okio.Source.class,
                StreamAdapters.FROM_OKIO);
        return (BufferedSource) StreamAdapters.adapt(Okio.buffer(raw), okio.BufferedSource.class,
                BufferedSource.class, StreamAdapters.TO_OKIO);
    }
}
