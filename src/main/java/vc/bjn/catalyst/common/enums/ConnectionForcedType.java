package vc.bjn.catalyst.common.enums;

/**
 * What the messaging server asks the Listener Service to do when it closes the connection, and the process exit code
 * that tells a service wrapper about it (0 = stay stopped, non-zero = start again).
 */
public enum ConnectionForcedType {
    /** An ordinary closure: let auto-recovery reconnect. */
    NONE(0),
    /** Stop the Listener Service. */
    SHUTDOWN(0),
    /** Stop, so that the service wrapper starts the Listener Service again. */
    RESTART(1);

    private final int exitCode;

    ConnectionForcedType(int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
