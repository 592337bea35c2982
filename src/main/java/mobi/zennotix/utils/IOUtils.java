package mobi.zennotix.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes any Closeable without leaving a checked exception to handle; only IOException is caught,
 * so a RuntimeException thrown by close still reaches the caller.
 */
public class IOUtils {

    /**
     * Closes a stream, reader or writer quietly: null is ignored and an {@link IOException}
     * is swallowed.
     *
     * @param closeable the object to close, may be null.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with a stream that cannot be closed
        }
    }
}
