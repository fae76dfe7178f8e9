/*
 * Packs a ListenerServiceException into a result object holding a readable error string, the
 * exception's printed stack trace and which side is at fault. The two-argument constructor derives
 * all of these from the exception at once. The no-argument constructor and setters instead fill
 * each field on its own, and nothing then keeps error, stacktrace and cause consistent with one
 * another.
 */
package vc.bjn.catalyst.data.message.result;

import com.google.common.base.Joiner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

public class ErrorResult implements RemoteResult {

    private String error ;
    private String stacktrace;
    private EventSource whoseFault;
    private ListenerServiceException cause;

    public ErrorResult() {}

    public ErrorResult(ListenerServiceException cause, EventSource whoseFault) {
        // The cause must be non-null, because it is dereferenced right away for its messages and
        // stack trace.
        this.cause = cause;
        List<String> allMessages = new ArrayList<>();
        List<String> causeMessages = cause.getCauseMessages();
        // Cause messages win over the exception's own message, which is used only when that list
        // is null or empty; ["a","b"] becomes "a; \nb".
        if (causeMessages != null && !causeMessages.isEmpty()) {
            allMessages.addAll(causeMessages);
        } else if (cause.getMessage() != null){
            allMessages.add(cause.getMessage());
        }
        // With no messages at all, error stays null rather than an empty string.
        this.error = allMessages.isEmpty() ? null : Joiner.on("; \n").join(allMessages);
        this.whoseFault = whoseFault;
        StringWriter stackWriter = new StringWriter();
        // printStackTrace writes the full trace, including any chained "Caused by" sections, into
        // the string buffer, so the text is fixed here and later changes to the exception do not
        // alter it.
        cause.printStackTrace(new PrintWriter(stackWriter));
        this.stacktrace = stackWriter.toString();
    }

    /**
     * @return the error
     */
    public String getError() {
        return error;
    }
    /**
     * @param error the error to set
     */
    public void setError(String error) {
        this.error = error;
    }
    /**
     * @return the stacktrace
     */
    public String getStacktrace() {
        return stacktrace;
    }

    public ListenerServiceException getCause() {
        return cause;
    }

    public void setCause(ListenerServiceException cause) {
        this.cause = cause;
    }

    /**
     * @param stacktrace the stacktrace to set
     */
    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }
    /**
     * @return the whoseFault
     */
    public EventSource getWhoseFault() {
        return whoseFault;
    }
    /**
     * @param whoseFault the whoseFault to set
     */
    public void setWhoseFault(EventSource whoseFault) {
        this.whoseFault = whoseFault;
    }

    @Override
    public String toString() {
        // The cause field is left out of this text, but the whole stack trace is included.
        return "ErrorResult [error=" + error + ", stacktrace=" + stacktrace + ", whoseFault=" + whoseFault + "]";
    }

}
