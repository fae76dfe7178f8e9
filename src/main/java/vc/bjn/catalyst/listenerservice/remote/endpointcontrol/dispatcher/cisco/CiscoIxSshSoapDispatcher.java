/*
 * Controls a Cisco IX endpoint in two ways: call start, end and state go as shell commands over
 * SSH, and meeting calendars go to the endpoint's SOAP calendar service. Each SSH command opens
 * its own connection on port 22 from a copy of the endpoint and closes it afterwards. Unless
 * forced, pushing meetings first asks for the call state over SSH. It then borrows a SOAP client
 * from a pool keyed by URI, sends the bookings with a header holding the decrypted password, and
 * hands the client back whatever happens. Muting is not supported and always throws.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.cisco;

import com.cisco.ts.cdm.soap.calendarservice.AuthenticationDocument;
import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument;
import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayResponseDocument;
import com.fasterxml.jackson.core.Base64Variants;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.List;

import javax.inject.Provider;

import org.joda.time.Seconds;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoIxSoapBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ShellSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;
import vc.bjn.catalyst.listenerservice.remote.soap.cisco.CiscoIxCalendarServiceClientPool;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

@Component
@Profile("default")
public class CiscoIxSshSoapDispatcher extends AbstractDispatcher {

    /**
     * Only this port selects https for SOAP; any other port, configured or default, gets plain
     * http.
     */
    private static final Integer HTTPS_SOAP_PORT = 9501;
    private static final String SOAP_PATH = "/cgi-bin/tbcss/CalendarService";

    @Autowired
    private Provider<ShellSSHConnection> sshConnectionProvider;
    @Autowired
    private CiscoIxSoapBookingsFactory bookingsFactory;
    @Autowired
    private PasswordDecryptionService decrypter;
    @Autowired
    private CiscoIxCalendarServiceClientPool calendarServiceClientPool;

    /**
     * A number of seconds, 1500 unless configured, wrapped as a Seconds value in the booking
     * options on each push.
     */
    @Value("${dispatcher.cisco.ssh_soap.start_time_buffer:1500}")
    private int startBufferTime;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        // The bridge address is sent unquoted after the command text.
        sendCommand(endpoint, "call start " + bridgeAddress);
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        sendCommand(endpoint, "call end");
    }

    @Override
    public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        CallState result = new CallState();
        String endpointResponse = sendCommand(endpoint, "call state");
        // The call counts as active only when the output contains "ANSWERED"; any other output is
        // reported as idle.
        result.setCallActive(endpointResponse.contains("ANSWERED"));
        return result;
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemResponseException {
        // Always throws, whatever shouldMute is; callers are expected to check the protocol's
        // capabilities first.
        throw new ListenerServiceException.ExternalSystemResponseException(
            "Cisco IX endpoints can't be muted from an API (they throw a permissions error). Make sure you check ControlProtocol.getDefaultCapabilities() before calling this.",
            null, endpoint, null, null
        );
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
        throws ListenerServiceException.ExternalSystemException {
        //unless forced, only push the calendar when the endpoint is idle
        if (!force && getCallState(endpoint).isCallActive()) {
            // False means nothing was pushed because the endpoint is in a call, and no SOAP client
            // was borrowed.
            return false;
        }
        // Declared outside the try so the finally block can return the client and the catch blocks
        // can attach the request XML.
        CalendarService calendarService = null;
        SendCalendarDisplayDocument request = null;
        CiscoBookingOptions bookingOptions = new CiscoBookingOptions(Seconds.seconds(startBufferTime));

        try {
            try {
                // A pool failure becomes an unchecked RuntimeException rather than a
                // ListenerServiceException; calendarService then stays null, so the finally block
                // returns nothing.
                calendarService = calendarServiceClientPool.borrowObject(getSoapUri(endpoint));
            } catch (Exception e) {
                throw new RuntimeException("Failed to get Cisco IX SOAP client from pool while pushing calendars", e);
            }
            request = SendCalendarDisplayDocument.Factory.newInstance();
            request.setSendCalendarDisplay(bookingsFactory.createBookings(endpoint, dialStyle, meetings, bookingOptions));

            // Building the auth header decrypts the password, which may throw EncryptionException;
            // that is reported below as an authentication failure.
            SendCalendarDisplayResponseDocument response = calendarService.sendCalendarDisplay(request, getSoapAuthHeader(endpoint));
            SendCalendarDisplayResponseDocument.SendCalendarDisplayResponse.Parameters responseParams = response.getSendCalendarDisplayResponse().getParameters();
            int responseCode = responseParams.getResponseCode();
            String responseMessage = responseParams.getResponseString();

            // Only a response code of exactly 1 counts as success; any other code throws with both
            // request and response XML attached.
            if (responseCode != 1) {
                throw new ListenerServiceException.ExternalSystemResponseException("Cisco IX returned non-1 responseCode for sendCalendarDisplay: " + responseMessage, null, endpoint, request.xmlText(), response.xmlText());
            }

            return true;
        } catch (RemoteException e) {
            throw new ListenerServiceException.ExternalSystemResponseException("Failed to push calendars to Cisco IX", e, endpoint, request.xmlText(), null);
        } catch (EncryptionException e) {
            // Records the username and whether a stored password was present, not the password
            // itself.
            throw new ListenerServiceException.AuthenticationFailed(e, endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), null, null);
        } finally {
            // Runs on success and on every exception, but only returns a client that was actually
            // borrowed.
            if (calendarService != null) {
                calendarServiceClientPool.returnObject(calendarService);
            }
        }
    }

    private AuthenticationDocument getSoapAuthHeader(Endpoint endpoint) throws EncryptionException {
        AuthenticationDocument authHeaders = AuthenticationDocument.Factory.newInstance();
        AuthenticationDocument.Authentication auth = authHeaders.addNewAuthentication();
        auth.setUserName(endpoint.getUsername());
        // The decrypted password is sent as Base64 of its UTF-8 bytes with no line breaks; for
        // example "abc" becomes "YWJj".
        auth.setPassWord(Base64Variants.MIME_NO_LINEFEEDS.encode(decrypter.decryptPassword(endpoint).getBytes(StandardCharsets.UTF_8)));
        return authHeaders;
    }

    private URI getSoapUri(Endpoint endpoint) {
        Integer port = endpoint.getPort();
        if (port == null) {
            port = ControlProtocol.CISCO_IX_SSH_SOAP.getDefaultControlPort();
        }
        String scheme = HTTPS_SOAP_PORT.equals(port) ? "https" : "http";
        try {
            return new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, SOAP_PATH, null, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call opens and closes its own connection and runs the commands in order on it; only the
     * last command's output is returned, or null when none are given.
     */
    private String sendCommand(Endpoint endpoint, String... commands) throws ListenerServiceException.ExternalSystemException {
        try (ShellSSHConnection sshConnection = sshConnectionProvider.get()) {
            Endpoint sshEndpoint = new Endpoint();
            // Copying onto a new Endpoint lets the port be forced to 22 without changing the
            // caller's endpoint, whose own port is used for SOAP.
            BeanUtils.copyProperties(endpoint, sshEndpoint);
            sshEndpoint.setPort(22);
            sshConnection.open(sshEndpoint);
            if (!sshConnection.isConnected()) {
                // The exception's request text is an ssh-style user@host:port string, to show
                // which connection failed.
                throw new ListenerServiceException.ExternalSystemResponseException("SSH failed to connect!", null, endpoint, "ssh " + sshEndpoint.getUsername() + "@" + sshEndpoint.getIpAddress().getHostAddress() + ":" + sshEndpoint.getPort(), null);
            }
            String lastResult = null;
            for (String command : commands) {
                lastResult = sshConnection.call(command);
            }
            return lastResult;
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.CISCO_IX_SSH_SOAP;
    }

}
