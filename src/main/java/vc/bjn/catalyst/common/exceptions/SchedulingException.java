package vc.bjn.catalyst.common.exceptions;

/**
 * A failure while reading calendars.
 */
public class SchedulingException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchedulingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The calendar server (e.g. Exchange) could not be reached, refused the request or answered with an error.
     */
    public static class CalendarServerException extends SchedulingException {
        private static final long serialVersionUID = 1L;

        public CalendarServerException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
