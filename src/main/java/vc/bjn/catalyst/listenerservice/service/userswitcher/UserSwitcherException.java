package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * A user or group could not be found or switched to.
 */
public class UserSwitcherException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The return code of the failed libc call, if any.
     */
    int code;

    public UserSwitcherException(String message) {
        super(message);
    }

    public UserSwitcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
