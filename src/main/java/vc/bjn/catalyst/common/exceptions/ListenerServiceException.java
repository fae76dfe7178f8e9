package vc.bjn.catalyst.common.exceptions;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A failure while carrying out a command. It is sent back to Relay as JSON inside an
 * {@link vc.bjn.catalyst.data.message.result.ErrorResult}: its type, message, the messages of its causes and the
 * identifying fields of the nested types; never a stack trace or an endpoint's password.
 */
@JsonIgnoreProperties(value = {"stackTrace", "cause", "suppressed", "localizedMessage"}, ignoreUnknown = true)
public class ListenerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ListenerServiceException() {
        super();
    }

    public ListenerServiceException(String message) {
        super(message);
    }

    public ListenerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ListenerServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the simple name of this exception's class, e.g. "ExternalSystemTimedOut"
     */
    @JsonProperty(value = "type", access = JsonProperty.Access.READ_ONLY)
    public String getType() {
        return getClass().getSimpleName();
    }

    /**
     * @return this exception's message followed by the messages of its causes, outermost first, without blanks or repeats
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public List<String> getCauseMessages() {
        List<String> messages = new ArrayList<>();
        for (Throwable t = this; t != null && messages.size() < 20; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null && !message.trim().isEmpty() && !messages.contains(message)) {
                messages.add(message);
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return messages;
    }

    /**
     * A command whose name or body could not be understood. No reply is sent for it.
     */
    public static class BadCommand extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        /** the raw command body, for the log */
        @JsonIgnore
        public final byte[] body;

        public BadCommand(String message, byte[] body) {
            super(message);
            this.body = body;
        }

        public BadCommand(String message, Throwable cause, byte[] body) {
            super(message, cause);
            this.body = body;
        }
    }

    /**
     * A failure of a system outside the Listener Service (an endpoint, a calendar server): reported as its fault.
     */
    public static class ExternalSystemException extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        private final transient Endpoint endpoint;
        private final String endpointId;
        private final String endpointName;
        private final String endpointAddress;

        public ExternalSystemException(String message, Throwable cause, Endpoint endpoint) {
            this(message, cause, endpoint,
                    endpoint == null ? null : endpoint.getId(),
                    endpoint == null ? null : endpoint.getName(),
                    endpoint == null || endpoint.getIpAddress() == null ? null : endpoint.getIpAddress().getHostAddress());
        }

        protected ExternalSystemException(String message, Throwable cause, Endpoint endpoint,
                String endpointId, String endpointName, String endpointAddress) {
            super(message, cause);
            this.endpoint = endpoint;
            this.endpointId = endpointId;
            this.endpointName = endpointName;
            this.endpointAddress = endpointAddress;
        }

        /** the endpoint involved (not serialised: it holds the password), or null */
        @JsonIgnore
        public Endpoint getEndpoint() {
            return endpoint;
        }

        public String getEndpointId() {
            return endpointId;
        }

        public String getEndpointName() {
            return endpointName;
        }

        public String getEndpointAddress() {
            return endpointAddress;
        }
    }

    /**
     * The external system answered, but not as expected. Carries what was sent and what came back.
     */
    public static class ExternalSystemResponseException extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        private final String request;
        private final String response;

        public ExternalSystemResponseException(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause, endpoint);
            this.request = request;
            this.response = response;
        }

        protected ExternalSystemResponseException(String message, Throwable cause, String endpointId, String endpointName,
                String endpointAddress, String request, String response) {
            super(message, cause, null, endpointId, endpointName, endpointAddress);
            this.request = request;
            this.response = response;
        }

        public String getRequest() {
            return request;
        }

        public String getResponse() {
            return response;
        }
    }

    /**
     * The external system is set up in a way the Listener Service can't work with (or Relay says it shouldn't be used so).
     */
    public static class IncorrectlyProvisioned extends ExternalSystemResponseException {
        private static final long serialVersionUID = 1L;

        public IncorrectlyProvisioned(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause, endpoint, request, response);
        }
    }

    /**
     * The endpoint refused the credentials, or they could not be decrypted.
     */
    public static class AuthenticationFailed extends ExternalSystemResponseException {
        private static final long serialVersionUID = 1L;

        private final String username;
        private final boolean hasPassword;

        public AuthenticationFailed(Throwable cause, Endpoint endpoint, String username, boolean hasPassword,
                String request, String response) {
            super(authenticationMessage(username, hasPassword,
                    endpoint == null ? null : endpoint.getName()), cause, endpoint, request, response);
            this.username = username;
            this.hasPassword = hasPassword;
        }

        public AuthenticationFailed(String message, Throwable cause, String username, boolean hasPassword,
                String endpointId, String endpointName, String endpointAddress, String request, String response) {
            super(message, cause, endpointId, endpointName, endpointAddress, request, response);
            this.username = username;
            this.hasPassword = hasPassword;
        }

        private static String authenticationMessage(String username, boolean hasPassword, String endpointName) {
            return "Authentication failed for user '" + username + "' on endpoint " + endpointName
                    + (hasPassword ? "" : " (no password is set)");
        }

        public String getUsername() {
            return username;
        }

        public boolean isHasPassword() {
            return hasPassword;
        }
    }

    /**
     * The external system did not answer in time.
     */
    public static class ExternalSystemTimedOut extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        public ExternalSystemTimedOut(String message, Throwable cause, Endpoint endpoint) {
            super(message, cause, endpoint);
        }
    }

    /**
     * The external system could not be reached at all.
     */
    public static class ExternalSystemUnreachable extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        public ExternalSystemUnreachable(String message, Throwable cause, Endpoint endpoint) {
            super(message, cause, endpoint);
        }
    }

    /**
     * A calendar server (e.g. "Exchange" at a URI) failed while scheduling.
     */
    public static class SchedulingFailed extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        private final String system;
        private final String uri;

        public SchedulingFailed(String message, Throwable cause, String system, String uri) {
            super(message, cause, null);
            this.system = system;
            this.uri = uri;
        }

        public String getSystem() {
            return system;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * No dispatcher exists for the endpoint's control protocol.
     */
    public static class UnknownControlProtocol extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public UnknownControlProtocol(String message) {
            super(message);
        }
    }

    /**
     * The latest released version could not be determined.
     */
    public static class VersionCheckException extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public VersionCheckException(String message) {
            super(message);
        }

        public VersionCheckException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Exchange autodiscovery, or a test connection to an Exchange server, failed.
     */
    public static class ExchangeDiscoveryException extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public ExchangeDiscoveryException(String message) {
            super(message);
        }

        public ExchangeDiscoveryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
