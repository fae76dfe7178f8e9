package vc.bjn.catalyst.storm.client;

/**
 * A Relay REST call that failed: the HTTP status and Relay's error message, or status 0 when Relay
 * could not be reached.
 */
public class GeneratedStormClientException extends Exception {

    private static final long serialVersionUID = 1L;

    /** HTTP status of Relay's answer; 0 when there was no answer. */
    public final int httpStatusCode;

    /** Relay's error message (the body of the answer), or the reason Relay was not reached. */
    public final String errorMessage;

    public GeneratedStormClientException(int httpStatusCode, String errorMessage) {
        this(httpStatusCode, errorMessage, null);
    }

    public GeneratedStormClientException(int httpStatusCode, String errorMessage, Throwable cause) {
        super("Relay call failed (" + httpStatusCode + "): " + errorMessage, cause);
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = errorMessage;
    }
}
