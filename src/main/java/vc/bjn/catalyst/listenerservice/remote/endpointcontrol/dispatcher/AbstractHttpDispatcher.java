/*
 * Gives HTTP-controlled dispatchers a shared getCallState and one place to classify failed HTTP
 * exchanges. Subclasses answer the two call-state questions using a Jersey client that
 * getCallState opens, shares between both questions and closes afterwards. Jersey
 * ProcessingException and WebApplicationException thrown by those calls go through
 * transformHttpException, which walks the cause chain to pick an ExternalSystemException subtype.
 * Subclasses can also call it for their own requests.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.apache.http.conn.ConnectTimeoutException;
import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper;

/**
 * Base of the dispatchers that control an endpoint over HTTP: reads the call state through
 * {@link #isCallActive} and {@link #isMicrophoneMuted}, and turns HTTP client failures into
 * {@link ExternalSystemException}s.
 *
 * @param <STATE> per-request state the subclass passes around (null here)
 */
public abstract class AbstractHttpDispatcher<STATE> extends AbstractDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractHttpDispatcher.class);

    @Autowired
    protected EndpointTargetFactory endpointTargetFactory;

    public abstract boolean isCallActive(Endpoint endpoint, Client client, STATE state) throws ExternalSystemException;

    public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, STATE state) throws ExternalSystemException;

    @Override
    public CallState getCallState(Endpoint endpoint) throws ExternalSystemException {
        // One client serves both queries and is closed on every exit. The call-active query runs
        // first, so if it fails the microphone is never queried.
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            CallState callState = new CallState();
            callState.setCallActive(isCallActive(endpoint, client, null));
            callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, client, null));
            return callState;
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Turns a failed HTTP exchange into the exception to report: a timeout gives ExternalSystemTimedOut, a host that
     * can't be reached ExternalSystemUnreachable, 401/403 AuthenticationFailed, anything else
     * ExternalSystemResponseException with the last request and response.
     *
     * @return the exception, for the caller to throw
     */
    protected ExternalSystemException transformHttpException(RuntimeException e, Endpoint endpoint) {
        LOGGER.debug("HTTP request to endpoint {} failed", endpoint.getId(), e);
        // Causes are checked from the outermost inward, and the first match wins. A
        // ProcessingException wrapping a SocketTimeoutException yields ExternalSystemTimedOut; one
        // wrapping a ConnectException yields ExternalSystemUnreachable.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            // An ExternalSystemException already present in the chain is returned as it is rather
            // than wrapped again.
            if (cause instanceof ExternalSystemException) {
                return (ExternalSystemException) cause;
            }
            if (cause instanceof SocketTimeoutException || cause instanceof ConnectTimeoutException) {
                return new ListenerServiceException.ExternalSystemTimedOut(cause.getMessage(), e, endpoint);
            }
            if (cause instanceof ConnectException || cause instanceof NoRouteToHostException || cause instanceof UnknownHostException) {
                return new ListenerServiceException.ExternalSystemUnreachable(cause.getMessage(), e, endpoint);
            }
            if (cause instanceof WebApplicationException) {
                int status = ((WebApplicationException) cause).getResponse().getStatus();
                // Only 401 and 403 become AuthenticationFailed, which records the username and
                // whether a password is set, not the password itself. Other statuses such as 500
                // keep walking the chain and end at the fallback.
                if (status == 401 || status == 403) {
                    return new ListenerServiceException.AuthenticationFailed(e, endpoint, endpoint.getUsername(),
                            StringUtils.hasText(endpoint.getPassword()), WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
                }
            }
        }
        // The fallback when no cause matched, keeping the wire-log dumps of the request and
        // response.
        return new ListenerServiceException.ExternalSystemResponseException(e.getMessage(), e, endpoint,
                WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
    }
}
