/*
 * Serves a minimal Exchange Web Services SOAP endpoint that Polycom endpoints poll for their
 * calendars. handleSoapAction dispatches on the SOAP action to the FindItem, GetItem, Subscribe or
 * GetEvents handler. Each handler builds a document through PolycomBookingsDocumentFactory and
 * imports its root element into the response SOAP body. Afterwards, unprefixed response elements
 * in the messages and types namespaces are given the m and t prefixes. FindItem and GetItem match
 * the authenticated user name against an endpoint id and fetch the endpoint, dial style and
 * meetings through the Storm client. They still answer with an empty booking list when a fetch
 * fails. An endpoint whose calendar push mode is not ENABLED triggers a push that turns its
 * polling off.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.pseudoews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom.PolycomBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom.PolycomBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.Context;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.SoapHandler;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.helios.common.marshal.XmlUtils;

@Component
@Path("/EWS/Exchange.asmx")
@Profile("default")
public class PseudoEwsHandler extends SoapHandler
{
    
    private static final Logger LOGGER = LoggerFactory
            .getLogger(PseudoEwsHandler.class);
    
    @Autowired
    private StormClient stormClient;
    
    @Autowired
    private PolycomBookingsDocumentFactory bookingsDocumentFactory;
    
    @Autowired
    private Dispatchers dispatchers;
    
    @Override
    public void handleSoapAction(String soapAction, Document requestDoc,
            Document responseDoc, Context context) throws WebApplicationException
    {
        // Finds the first SOAP 1.1 Body element in the response, so responseDoc must already
        // contain an envelope with a body. If it does not, body is null and the handlers'
        // appendChild call throws.
        Element body =
                (Element) responseDoc
                        .getElementsByTagNameNS(
                                "http://schemas.xmlsoap.org/soap/envelope/",
                                "Body").item(0);
        // An action not matched below leaves the body empty, but the namespace prefixes are still
        // applied.
        switch (soapAction)
        {
        case "FindItem":
            findItem(requestDoc, responseDoc, body, context);
            break;
        case "GetItem":
            getItem(requestDoc, responseDoc, body, context);
            break;
        case "Subscribe":
            subscribe(requestDoc, responseDoc, body, context);
            break;
        case "GetEvents":
            getEvents(requestDoc, responseDoc, body, context);
            break;
        }
        
        // Responses use explicit namespace prefixes instead of default
        // namespaces.
        setExplicitNamespacePrefixes(responseDoc);
    }
    
    /**
     * Answers a FindItem request with every meeting of the caller's endpoint, rendered as Polycom
     * bookings.
     */
    protected void findItem(Document requestDoc, Document responseDoc,
            Element body, Context context) throws WebApplicationException
    {
        // The endpoint id is the text before the first "@" in the first EmailAddress, so a value
        // of the form id@domain gives id and a value with no "@" is used whole.
        List<Node> emailAddressNodes =
                XmlUtils.findNodesByXPath(
                        requestDoc,
                        "//t:EmailAddress",
                        true,
                        PolycomBookingsDocumentFactory.NS_TYPES,
                        "t");
        String endpointId;
        if (emailAddressNodes.isEmpty())
        {
            // With no EmailAddress, the user name itself is the endpoint id, so any authenticated
            // user passes the check below.
            endpointId = context.getUser() == null ? null : context.getUser().getUsername();
        }
        else
        {
            String emailAddress = emailAddressNodes.get(0).getTextContent();
            endpointId = emailAddress.split("@")[0];
        }
        
        // When an EmailAddress is given, it must name the authenticated user, otherwise the
        // request gets an NTLM challenge.
        if (isUserAuthorized(context.getUser(), endpointId))
        {
            LOGGER.debug("FindItem {}", endpointId);
            Endpoint endpoint = null;
            DialStyle dialStyle = null;
            // These defaults mean a failed fetch still produces a response, just with no meetings.
            List<Meeting> meetings = Collections.emptyList();
            try
            {
                endpoint = fetchEndpoint(endpointId);
                // The push-mode check comes before the dial style and meetings are fetched, so
                // when it fails those stay null and empty.
                if (endpoint.getCalendarPushMode() != CalendarPushMode.ENABLED)
                {
                    throw new ListenerServiceException.IncorrectlyProvisioned(
                            "calendar push disabled in Relay", null, endpoint,
                            null, null);
                    
                }
                
                dialStyle = fetchDialStyle(endpoint.getDialStyle());
                meetings = fetchMeetings(endpointId);
            }
            catch (GeneratedStormClientException e)
            {
                LOGGER.error(
                        "Unable to fetch meetings, endpoint, or dial style in FindItem (endpoint = {}, ipAddress = {})",
                        endpointId, context.getClientAddress().getHostString(),
                        e);
                // carry on and return empty list of events.
            }
            catch (ListenerServiceException.IncorrectlyProvisioned e)
            {
                // endpoint is always non-null here, because this exception is thrown only after
                // fetchEndpoint returns.
                onPollEndpointWithPushDisabled(endpoint);
            }
            
            // The request's BaseShape and AdditionalProperties decide which fields the bookings
            // include.
            PolycomBookingOptions bookingOptions =
                    new PolycomBookingOptions(
                            PolycomBookingsDocumentFactory.EwsAction.FINDITEM,
                            getBaseShape(requestDoc),
                            getAdditionalProperties(requestDoc));
            // endpoint and dialStyle may still be null here when the Storm fetches failed.
            Document bookings =
                    bookingsDocumentFactory.createBookings(endpoint, dialStyle,
                            meetings, bookingOptions);
            Node findItemResponse =
                    responseDoc.importNode(bookings.getDocumentElement(), true);
            body.appendChild(findItemResponse);
            
        }
        else
        {
            throw new NotAuthorizedException("NTLM");
        }
    }
    
    protected void getItem(Document requestDoc, Document responseDoc,
            Element body, Context context) throws WebApplicationException
    {
        // Collects every requested ItemId. At least one, with an Id attribute, is required below.
        List<Node> itemIds =
                XmlUtils.findNodesByXPath(
                        requestDoc,
                        "//t:ItemId",
                        true,
                        PolycomBookingsDocumentFactory.NS_TYPES,
                        "t");
        // Unlike FindItem, GetItem requires an authenticated user before any item id is read.
        if (context.getUser() == null)
        {
            throw new NotAuthorizedException("NTLM");
        }
        // Assuming that all item IDs in a GetItem call belong to the same
        // endpoint.
        String firstItemId =
                itemIds.get(0).getAttributes().getNamedItem("Id")
                        .getNodeValue();
        // The endpoint id comes from the first item id only. A null result skips every fetch, and
        // an empty booking list is returned.
        String endpointId =
                PolycomBookingsDocumentFactory.itemIdToEndpointId(firstItemId);
        List<Meeting> meetings = new ArrayList<>(itemIds.size());
        Endpoint endpoint = null;
        DialStyle dialStyle = null;
        try
        {
            // An unauthorized user gets an empty booking list here rather than an NTLM challenge.
            if (endpointId != null
                    && isUserAuthorized(context.getUser(), endpointId))
            {
                endpoint = fetchEndpoint(endpointId);
                if (endpoint.getCalendarPushMode() != CalendarPushMode.ENABLED)
                {
                    throw new ListenerServiceException.IncorrectlyProvisioned(
                            "calendar push disabled in Relay", null, endpoint,
                            null, null);
                }
                dialStyle = fetchDialStyle(endpoint.getDialStyle());
                // Item ids that do not map to a meeting id are skipped, and so are meetings whose
                // fetch fails. The other items are still returned.
                for (Node itemIdEl : itemIds)
                {
                    String itemId =
                            itemIdEl.getAttributes().getNamedItem("Id")
                                    .getNodeValue();
                    String meetingInstanceId =
                            PolycomBookingsDocumentFactory.itemIdToMeetingId(itemId);
                    LOGGER.debug("GetItem {}", meetingInstanceId);
                    try
                    {
                        if (meetingInstanceId != null)
                        {
                            Meeting meeting =
                                    fetchMeeting(meetingInstanceId);
                            // A meeting is returned if any of its endpoints
                            // belongs to the user
                            for (String endpointIdInMeeting : meeting
                                    .getEndpointIds())
                            {
                                if (isUserAuthorized(context.getUser(),
                                        endpointIdInMeeting))
                                {
                                    meetings.add(meeting);
                                    break;
                                }
                            }
                        }
                    }
                    catch (GeneratedStormClientException e)
                    {
                        LOGGER.warn(
                                "Unable to fetch meeting {} in GetItem (endpoint = {})",
                                meetingInstanceId, endpointId, e);
                        // carry on
                    }
                }
            }
        }
        catch (GeneratedStormClientException e)
        {
            // Failures fetching the endpoint or dial style leave endpoint or dialStyle null, and
            // the response is built anyway.
            LOGGER.error(
                    "Unable to fetch endpoint or dial style in GetItem (endpoint = {}, ipAddress = {})",
                    endpointId, context.getClientAddress().getHostString(), e);
            // carry on and return empty list of events.
        }
        catch (ListenerServiceException.IncorrectlyProvisioned e)
        {
            // endpoint is non-null here, because the push-mode exception is thrown only after
            // fetchEndpoint succeeds.
            onPollEndpointWithPushDisabled(endpoint);
        }
        
        PolycomBookingOptions bookingOptions =
                new PolycomBookingOptions(
                        PolycomBookingsDocumentFactory.EwsAction.GETITEM,
                        getBaseShape(requestDoc),
                        getAdditionalProperties(requestDoc));
        Document bookings =
                bookingsDocumentFactory.createBookings(endpoint, dialStyle,
                        meetings, bookingOptions);
        
        Node getItemResponse =
                responseDoc.importNode(bookings.getDocumentElement(), true);
        body.appendChild(getItemResponse);
    }
    
    /**
     * Ignores the request contents and returns the factory's fixed subscribe document.
     */
    protected void subscribe(Document requestDoc, Document responseDoc,
            Element body, Context context)
    {
        Node subscribeResponse =
                responseDoc.importNode(
                        bookingsDocumentFactory.subscribe().getDocumentElement(),
                        true);
        body.appendChild(subscribeResponse);
    }
    
    protected void getEvents(Document requestDoc, Document responseDoc,
            Element body, Context context)
    {
        // Reads the first SubscriptionId and first Watermark. If either element is missing, get(0)
        // throws an IndexOutOfBoundsException.
        String subscriptionId =
                XmlUtils.findNodesByXPath(
                        requestDoc,
                        "//m:SubscriptionId",
                        true,
                        PolycomBookingsDocumentFactory.NS_MESSAGES,
                        "m").get(0).getTextContent();
        
        String watermark =
                XmlUtils.findNodesByXPath(
                        requestDoc,
                        "//m:Watermark",
                        true,
                        PolycomBookingsDocumentFactory.NS_MESSAGES,
                        "m").get(0).getTextContent();
        
        Node getEventsResponse = responseDoc.importNode(bookingsDocumentFactory
                .getEvents(subscriptionId, watermark)
                .getDocumentElement(), true);
        body.appendChild(getEventsResponse);
    }
    
    /**
     * This and the next two fetchers log the Storm status code and message, then rethrow so the
     * caller decides how to continue.
     */
    private Meeting fetchMeeting(String meetingInstanceId)
            throws GeneratedStormClientException
    {
        try
        {
            return stormClient.meetings().get(meetingInstanceId);
        }
        catch (GeneratedStormClientException e)
        {
            LOGGER.error(
                    "Unable to fetch meeting {} from Relay while generating list of meetings to show on Polycom endpoint (status code {}, error message '{}')",
                    meetingInstanceId, e.httpStatusCode, e.errorMessage, e);
            throw e;
        }
    }
    
    private Endpoint fetchEndpoint(String endpointId)
            throws GeneratedStormClientException
    {
        try
        {
            return stormClient.endpoints().get(endpointId);
        }
        catch (GeneratedStormClientException e)
        {
            LOGGER.error(
                    "Unable to fetch endpoint information from Relay while generating list of meetings to show on Polycom endpoint {} (status code {}, error message '{}')",
                    endpointId, e.httpStatusCode, e.errorMessage, e);
            throw e;
        }
    }
    
    private List<Meeting> fetchMeetings(String endpointId)
            throws GeneratedStormClientException
    {
        try
        {
            return stormClient.meetings().list(endpointId);
        }
        catch (GeneratedStormClientException e)
        {
            LOGGER.error(
                    "Unable to fetch meetings from Relay while generating list of meetings to show on Polycom endpoint {} (status code {}, error message '{}')",
                    endpointId, e.httpStatusCode, e.errorMessage, e);
            throw e;
        }
    }
    
    /**
     * Resolves the dial style in order. A null id gives the built-in default. A name exactly
     * matching a BuiltInDialStyles constant gives that constant's style. Anything else is looked
     * up in Relay. Only the Relay lookup can throw.
     */
    private DialStyle fetchDialStyle(String dialStyleId)
            throws GeneratedStormClientException
    {
        if (dialStyleId == null)
        {
            return BuiltInDialStyles.getDefault();
        }
        
        try
        {
            return BuiltInDialStyles.valueOf(dialStyleId).dialStyle;
        }
        catch (IllegalArgumentException e)
        {
            // not a built-in dial style. Try Relay.
            try
            {
                return stormClient.dialstyles().get(dialStyleId);
            }
            catch (GeneratedStormClientException e2)
            {
                LOGGER.error(
                        "Unable to fetch dial style {} from Relay while generating list of meetings to show on Polycom endpoint (status code {}, error message '{}')",
                        dialStyleId, e2.httpStatusCode, e2.errorMessage, e2);
                throw e2;
            }
        }
    }
    
    /**
     * Returns the text of the first BaseShape element, or null when the request has none.
     */
    private String getBaseShape(Document requestDoc)
    {
        List<Node> baseShapeNodes =
                XmlUtils.findNodesByXPath(
                        requestDoc,
                        "//t:BaseShape",
                        true,
                        PolycomBookingsDocumentFactory.NS_TYPES,
                        "t");
        return baseShapeNodes.isEmpty() ? null : baseShapeNodes.get(0)
                        .getTextContent();
    }
    
    /**
     * Collects FieldURI values followed by ExtendedFieldURI property names, in document order. If
     * neither is present, the list is empty.
     */
    private List<String> getAdditionalProperties(Document requestDoc)
    {
        List<Node> fieldUriNodes =
                XmlUtils.findNodesByXPath(
                        requestDoc,
                        "//t:AdditionalProperties/t:FieldURI/@FieldURI",
                        true,
                        PolycomBookingsDocumentFactory.NS_TYPES,
                        "t");
        List<Node> extendedFieldUriNodes =
                XmlUtils.findNodesByXPath(
                        requestDoc,
                        "//t:AdditionalProperties/t:ExtendedFieldURI/@PropertyName",
                        true,
                        PolycomBookingsDocumentFactory.NS_TYPES,
                        "t");
        List<String> additionalProperties =
                new ArrayList<>(fieldUriNodes.size()
                        + extendedFieldUriNodes.size());
        for (Node fieldUriNode : fieldUriNodes)
        {
            additionalProperties.add(fieldUriNode.getNodeValue());
        }
        for (Node extendedFieldUriNode : extendedFieldUriNodes)
        {
            additionalProperties.add(extendedFieldUriNode.getNodeValue());
        }
        return additionalProperties;
    }
    
    /**
     * Clears the push mode on the fetched endpoint object and pushes no meetings to the endpoint
     * to turn off its polling. The listed failures are only logged, and since the next poll hits
     * this same path, the push is retried then.
     */
    private void onPollEndpointWithPushDisabled(Endpoint endpoint)
    {
        try
        {
            LOGGER.info(
                    "Endpoint {} tried to poll the Listener Service for calendars, but its provisioning in Relay has been set to disable calendar push."
                            + " Now disabling the endpoint's calendar polling.",
                    endpoint.getId());
            endpoint.setCalendarPushMode(null);
            Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);
            dispatcher.pushMeetings(endpoint, null, null, false);
        }
        catch (ListenerServiceException.ExternalSystemException
                | ListenerServiceException.UnknownControlProtocol e)
        {
            LOGGER.error(
                    "Unable to disable calendar polling on Endpoint {}, will try again on next calendar poll.",
                    endpoint.getId(), e);
        }
    }
    
    protected boolean isUserAuthorized(UserDetails user, String endpointId)
    {
        // The user name must exactly equal the endpoint id, and a null user is never authorized.
        return user != null && user.getUsername().equals(endpointId);
    }
    
    private void setExplicitNamespacePrefixes(Document responseDoc)
    {
        // Maps each namespace URI to the single-letter prefix its elements should carry.
        Map<String, Character> namespacePrefixes = new HashMap<>();
        namespacePrefixes.put(
                PolycomBookingsDocumentFactory.NS_MESSAGES,
                'm');
        namespacePrefixes.put(
                PolycomBookingsDocumentFactory.NS_TYPES,
                't');
        Element documentElement = responseDoc.getDocumentElement();
        for (Map.Entry<String, Character> prefix : namespacePrefixes.entrySet())
        {
            // Declares xmlns:m and xmlns:t on the root element so that the prefixed descendants
            // resolve to the right namespaces.
            documentElement
                    .setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"
                            + prefix.getValue(), prefix.getKey());
        }
        
        DocumentTraversal traversal = (DocumentTraversal) responseDoc;
        // The walker starts at the root element, and nextNode yields only the root's descendant
        // elements, never the root itself.
        TreeWalker walker =
                traversal.createTreeWalker(documentElement,
                        NodeFilter.SHOW_ELEMENT, null, true);
        
        Element currentNode;
        while ((currentNode = (Element) walker.nextNode()) != null)
        {
            // Only unprefixed elements in the two mapped namespaces change. Elements that already
            // have a prefix, or that belong to other namespaces, keep their form.
            if (currentNode.getPrefix() == null)
            {
                Character prefix = namespacePrefixes.get(currentNode
                        .getNamespaceURI());
                if (prefix != null)
                {
                    currentNode.setPrefix(String.valueOf(prefix));
                }
            }
        }
    }
}
