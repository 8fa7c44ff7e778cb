package alrilin;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import okio.Okio;

public abstract class Streams {
    // Checks the given AssertionError.
    public static final boolean isAssertionError(AssertionError assertionError) {
        // Every method here delegates unchanged, so behavior is defined by okio and the adapter classes.
        return Okio.isAndroidGetsocknameError(assertionError);
    }

    // Creates a Sink instance from a given Socket.
    public static final Sink sinkSocket(Socket socket) throws IOException {
        return StreamAdapters.sinkSocket(socket);
    }

    // Converts an InputStream into a Source.
    public static final Source sourceStream(InputStream input) {
        return StreamAdapters.sourceStream(input);
    }

    // Creates a Source instance from a given Socket.
    public static final Source sourceSocket(Socket socket) throws IOException {
        return StreamAdapters.sourceSocket(socket);
    }

    // Creates a BufferedSink from a given Sink.
    public static final BufferedSink bufferSink(Sink sink) {
        // Writes to the returned sink are buffered until it is flushed or closed.
        return BufferedStreams.bufferSink(sink);
    }

    // Creates a BufferedSource from a given Source.
    public static final BufferedSource bufferSource(Source source) {
        // The returned source reads ahead from the given source into its own buffer.
        return BufferedStreams.bufferSource(source);
    }
}
