/*
 * Controls Polycom HDX endpoints over their HTTP interface. It dials, hangs up, sets and reads the
 * microphone mute, reads call state and pushes calendar settings. Commands are posted as
 * form-encoded bodies to CGI paths through two private sendCommand overloads; the four-argument
 * one closes the response and turns any non-2xx status into an external-system exception. Methods
 * that act on their own open and close a client per call, while the state queries reuse the client
 * the caller passes in and leave it open. Status is read from XML with DOM lookups on the first
 * matching element, and HTTP and processing errors go through the base class's
 * transformHttpException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper;
import vc.bjn.helios.jaxrs.util.ExceptionConverter;

/**
 * Registered only under the "default" Spring profile; the Void type argument means the state
 * passed to the query methods carries nothing.
 */
@Component
@Profile("default")
public class PolycomHttpHdxDispatcher extends PolycomHttpDispatcher<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpHdxDispatcher.class);

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            Map<String, String> params = new HashMap<>();
            params.put("dialnumber", bridgeAddress);
            // The call rate is fixed at 1472 and sent as text.
            params.put("speeds", String.valueOf(1472));

            // The three trailing arguments are the values for each protocol case; when the result
            // is null the connection-type parameter is left out of the form entirely.
            String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, null, "h323", "sip");
            if (signalingProtocol != null) {
                params.put("macconnectiontype", signalingProtocol);
            }

            // This overload closes the response itself and throws on any non-2xx status, so
            // nothing is returned here.
            this.sendCommand(client, endpoint, "/a_manualdial.cgi", params);

        } catch (WebApplicationException e) {
            // translate exception
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            Map<String, String> params = new HashMap<>();
            params.put("apicommand", "hangup all");

            // Asks for the raw Response so the body can be inspected; that makes this method
            // responsible for closing it, which the finally block below does.
            Response response = this.sendCommand(client, endpoint, "/a_apicommand.cgi", params, Response.class);
            try {
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    throw transformHttpException(ExceptionConverter.forResponse(response), endpoint);
                }

                // Only XML bodies are checked; a 2xx reply with any other media type counts as a
                // successful hang-up.
                if (MediaType.APPLICATION_XML_TYPE.isCompatible(response.getMediaType())) {

                    // check the response body to ensure the ends were hung up
                    Document responseDoc = response.readEntity(Document.class);
                    // Reads the status attribute of the first command element; any value other
                    // than exactly "success" is treated as a failed hang-up.
                    boolean succeeded = "success".equals(
                            responseDoc.getDocumentElement().getElementsByTagName("command")
                                    .item(0).getAttributes().getNamedItem("status").getNodeValue());

                    if (!succeeded) {
                        throw new ListenerServiceException.ExternalSystemResponseException(
                                "endpoint failed to hang up", null,endpoint,
                                WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse()
                        );
                    }
                }
            } finally {
                // A failure while closing is swallowed so it cannot replace an exception already
                // thrown from the try block.
                try {
                    response.close();
                } catch (Throwable ignored) {
                }
            }

        } catch (WebApplicationException e) {
            // translate exception
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void state)
            throws ListenerServiceException.ExternalSystemException {

        Document responseDoc;

        try {

            // GETs the status page and parses it straight into a DOM Document; HTTP and transport
            // errors are translated below.
            responseDoc = endpointTargetFactory.forEndpoint(client, endpoint)
                    .path("/systemstatus.xml")
                .request()
                .get(Document.class);

        } catch (WebApplicationException | ProcessingException e) {
            // translate exception
            throw transformHttpException(e, endpoint);
        }

        // A missing INACALL element is reported as a provisioning problem rather than treated as
        // "not in a call".
        Element inACall = (Element) responseDoc.getDocumentElement().getElementsByTagName("INACALL").item(0);

        if (inACall != null) {
            String onOff = inACall.getElementsByTagName("STATE").item(0).getFirstChild().getNodeValue();

            // Any STATE text other than exactly "off" counts as an active call, so "on" gives true
            // and "off" gives false.
            return !"off".equals(onOff);
        }

        throw new ListenerServiceException.IncorrectlyProvisioned("XML response is missing the INACALL element", null,
                endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void state)
            throws ListenerServiceException.ExternalSystemException {

        boolean isMicrophoneMuted;

        try {

            Map<String, String> params = new HashMap<>();
            params.put("apicommand", "mute near get");

            Document responseDoc = this.sendCommand(client, endpoint, "/a_apicommand.cgi", params, Document.class);

            // Compares the trimmed text of the first result element, so "mute near on" gives true
            // and "mute near off" gives false.
            isMicrophoneMuted = "mute near on".equals(
                    // this is gross, but thanks Polycom,
                    responseDoc
                            .getDocumentElement()
                            .getElementsByTagName("result")
                            .item(0)
                            .getFirstChild()
                            .getNodeValue()
                            .trim()
            );

        } catch (WebApplicationException e) {
            // When the API command returns an HTTP error, fall back to fetching the near-video
            // page as plain text; errors from this second request are translated.
            try {
                String nearVideoInformationResponseBody = endpointTargetFactory.forEndpoint(client, endpoint)
                        .path("/a_nearvideoi.htm")
                        .request().get(String.class);

                // True only when the page contains the muteMe assignment to "on" with exactly this
                // spacing and quoting.
                isMicrophoneMuted = nearVideoInformationResponseBody.contains("var muteMe = \"on\";");
            } catch (WebApplicationException | ProcessingException e2) {
                throw transformHttpException(e2, endpoint);
            }
        } catch (ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }

        return isMicrophoneMuted;

    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            Map<String, String> params = new HashMap<>();
            // command for mute near off on hdx: mute near off
            params.put("apicommand", shouldMute ? "mute near on" : "mute near off");

            this.sendCommand(client, endpoint, "/a_apicommand.cgi", params);

        } catch (WebApplicationException e) {
            // translate exception
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Returns true on every path that does not throw, including when the local address cannot be
     * found and nothing is sent.
     */
    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
            throws ListenerServiceException.ExternalSystemException {

        // Push is enabled only for the ENABLED mode; any other mode still sends a config, with
        // push turned off.
        boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();

        Response response = null;

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            HdxCalendarConfig calendarConfig = new HdxCalendarConfig();
            populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush);

            // The config is passed where a String map is expected, so its entries are posted as
            // form fields.
            response = this.sendCommand(client, endpoint, "/a_calendaring.htm", calendarConfig, Response.class);

            // Success here is a 302 Found, not a 2xx; any other status, including 200, becomes a
            // WebApplicationException and is translated below.
            if (Response.Status.FOUND.getStatusCode() != response.getStatus()) {
                throw new WebApplicationException(response);
            }

        } catch (UnknownHostException e) {
            // The UnknownHostException comes from inside the try block; it is logged rather than
            // thrown, so the caller still sees success.
            LOGGER.error("Unable to determine this machine's IP address; Polycom HDX calendar pushes won't work.");
        } catch (WebApplicationException | ProcessingException e) {
            // translate exception
            throw transformHttpException(e, endpoint);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return true;
    }

    /**
     * A null or Response response type returns the raw Response, which the caller must close. Any
     * other type is read from the body, and JAX-RS then throws WebApplicationException for a
     * non-2xx status, which is passed on untranslated.
     */
    private <T> T sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params, Class<T> responseType)
            throws ListenerServiceException.ExternalSystemException, WebApplicationException {

        // Each map entry becomes a single-valued form field.
        Entity<Form> form = Entity.form(new MultivaluedHashMap<>(params));
        Invocation.Builder request = endpointTargetFactory.forEndpoint(client, endpoint).path(path).request();

        try {
            if (responseType == null || responseType == Response.class) {
                return (T) request.post(form);
            }

            return request.post(form, responseType);
        } catch (ProcessingException e) {
            // translate exception
            throw transformHttpException(e, endpoint);
        }

    }

    /**
     * Variant for commands whose body is not needed; it closes the response on every path,
     * including when it throws.
     */
    private void sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params)
            throws ListenerServiceException.ExternalSystemException {


        Response response = null;

        try {
            response = this.sendCommand(client, endpoint, path, params, null);

            // Non-2xx replies are converted into a WebApplicationException by ExceptionConverter
            // and then translated for the endpoint.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw transformHttpException(ExceptionConverter.forResponse(response), endpoint);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_HDX;
    }
}
