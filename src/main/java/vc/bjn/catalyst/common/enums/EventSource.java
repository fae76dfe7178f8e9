package vc.bjn.catalyst.common.enums;

/**
 * Whose fault an error is: the Listener Service itself, or an external system (endpoint, calendar server).
 */
public enum EventSource {
    LISTENER,
    EXTERNAL
}
