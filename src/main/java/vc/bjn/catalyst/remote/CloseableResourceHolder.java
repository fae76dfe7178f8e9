package vc.bjn.catalyst.remote;

import java.io.Closeable;

/**
 * A bean holding a connection or pool that must be closed when the program shuts down.
 */
public interface CloseableResourceHolder extends Closeable {
}
