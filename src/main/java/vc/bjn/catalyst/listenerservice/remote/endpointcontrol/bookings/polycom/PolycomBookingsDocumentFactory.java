/*
 * Builds the XML response documents for endpoint calendar requests: FindItem and GetItem responses
 * that list meetings as calendar items, plus subscribe and event-poll responses. createBookings
 * lays out the response envelope for the requested EwsAction and hands each meeting to
 * createCalendarItem. createCalendarItem resolves one PolycomMeetingJoinInfo per meeting and
 * derives the body, location and link texts from it according to the endpoint's control protocol.
 * Item ids encode the meeting instance id and the endpoint id, and itemIdToMeetingId and
 * itemIdToEndpointId parse them back with one shared pattern. The base shape and additional
 * property names in PolycomBookingOptions decide which calendar properties are written.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness.BlueJeansOrS4BMeetingType;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness.SkypeForBusinessMeeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness.SkypeForBusinessMeetingJoinInfoGenerator;

/**
 * Document factory for booking calendar items.
 *
 */
@Component
@Profile("default")
public class PolycomBookingsDocumentFactory extends AbstractBookingsDocumentFactory<PolycomBookingOptions>
{

    /**
     * Spring injects this generator; it is consulted only when the inherited dial string is empty,
     * to supply a SKYPEFORBUSINESS dial string and URL.
     */
    @Autowired
    private SkypeForBusinessMeetingJoinInfoGenerator skypeForBusinessDialStringGenerator;
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomBookingsDocumentFactory.class);

    /**
     * Namespace for response envelope elements (response, ResponseMessages, ResponseCode, and
     * Items under GetItem); calendar item content goes in NS_TYPES.
     */
    public static final String NS_MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    public static final String NS_TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    /**
     * Matches the whole id written by generateItemId; each segment must consist only of word
     * characters (letters, digits, underscore), so an id segment with any other character makes
     * both parse methods return null.
     */
    private static final Pattern ITEM_ID_PATTERN = Pattern.compile(
            "meeting\\+(?<meetingId>\\w+)\\/endpoint\\+(?<endpointId>\\w+)");
    /**
     * Base shape names are compared with equals, so they are case-sensitive; any other shape sets
     * neither flag in createCalendarItem.
     */
    private static final String SHAPE_DEFAULT = "Default";
    private static final String SHAPE_ALL = "AllProperties";

    /**
     * Builds one response for all meetings; an empty list still yields a complete success envelope
     * with an empty Items element and, for FINDITEM, TotalItemsInView of "0".
     */
    @Override
    public Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
            PolycomBookingOptions options)
    {
        Document document = createDocument();
        // The root and message element names come from the EwsAction constant, so FINDITEM and
        // GETITEM share this envelope code.
        Element response = document.createElementNS(NS_MESSAGES, options.getEwsAction().responseName);
        document.appendChild(response);
        Element responseMessages = document.createElementNS(NS_MESSAGES, "ResponseMessages");
        response.appendChild(responseMessages);
        Element responseMessage = document.createElementNS(NS_MESSAGES,
                options.getEwsAction().responseMessageName);
        responseMessages.appendChild(responseMessage);
        // The response is always reported as Success/NoError; failures surface as exceptions, such
        // as the one for an unsupported action, rather than as error response codes.
        responseMessage.setAttribute("ResponseClass", "Success");
        Element responseCode = document.createElementNS(NS_MESSAGES, "ResponseCode");
        responseMessage.appendChild(responseCode);
        responseCode.setTextContent("NoError");
        Element items;
        switch (options.getEwsAction())
        {
        // FindItem nests Items inside RootFolder and places it in the types namespace, while
        // GetItem puts Items directly under the message in the messages namespace.
        case FINDITEM:
            Element rootFolder = document.createElementNS(NS_MESSAGES, "RootFolder");
            responseMessage.appendChild(rootFolder);
            // The count is the full list size and IncludesLastItemInRange is always true, since
            // the whole list is written in one response with no paging.
            rootFolder.setAttribute("TotalItemsInView", String.valueOf(meetings.size()));
            rootFolder.setAttribute("IncludesLastItemInRange", String.valueOf(true));
            items = document.createElementNS(NS_TYPES, "Items");
            rootFolder.appendChild(items);
            break;
        case GETITEM:
            items = document.createElementNS(NS_MESSAGES, "Items");
            responseMessage.appendChild(items);
            break;
        default:
            // Any action without a case above is rejected before any calendar item is built.
            throw new IllegalArgumentException("Unsupported EWS action " + options.getEwsAction());
        }
        for (Meeting meeting : meetings)
        {
            // Items are appended in list order, so the caller's ordering of meetings is the order
            // the endpoint sees.
            items.appendChild(createCalendarItem(document, endpoint, dialStyle, meeting, options));
        }
        return document;
    }

    /**
     * Children are appended in the order they appear in the output: ItemId first, then Body and
     * extended properties, then the default group, then the single flags, with ItemClass and
     * IsRecurring last.
     */
    private Element createCalendarItem(Document document, Endpoint endpoint, DialStyle dialStyle, Meeting meeting,
            PolycomBookingOptions options)
    {
        Element calendarItem = document.createElementNS(NS_TYPES, "CalendarItem");
        // Which properties to include is decided by the requested base shape
        boolean includeAllProperties = options.getBaseShape().equals(SHAPE_ALL);
        // AllProperties implies the Default group, so includeDefaultProperties is true for either
        // shape; other shapes emit only ItemId plus explicitly requested additional properties.
        boolean includeDefaultProperties = options.getBaseShape().equals(SHAPE_DEFAULT)
                || includeAllProperties;

        // Join info is resolved once and shared by the body, location, conf link, IsOnlineMeeting
        // and external link, so they always agree on meeting type.
        PolycomMeetingJoinInfo dialStringUrlAndType = getDialStringAndUrlForBlueJeansOrS4B(endpoint,
                dialStyle, meeting);
        String bodyText = returnBody(endpoint, dialStringUrlAndType);
        String locationText = returnLocation(endpoint, dialStringUrlAndType);
        String onlineMeetingConfLinkText = returnOnlineMeetingConfLink(endpoint,
                dialStringUrlAndType);
        populateItemId(calendarItem, endpoint, meeting);

        // Body is written only for GETITEM, and then only under AllProperties or an explicit
        // item:Body request; FindItem responses never carry it.
        if ((options.getEwsAction() == EwsAction.GETITEM) && (
                includeAllProperties || options.getAdditionalProperties().contains("item:Body")))
        {
            Element calendarItemBody = document.createElementNS(NS_TYPES, "Body");
            calendarItem.appendChild(calendarItemBody);
            calendarItemBody.setAttribute("BodyType", "Text");
            calendarItemBody.setTextContent(bodyText);
        }
        // This extended property appears only when named explicitly; AllProperties alone does not
        // produce it.
        if (options.getAdditionalProperties().contains("OnlineMeetingConfLink"))
        {
            Element onlineMeetingConfLinkEl = document.createElementNS(NS_TYPES, "ExtendedProperty");
            calendarItem.appendChild(onlineMeetingConfLinkEl);
            Element extendedFieldUri = document.createElementNS(NS_TYPES, "ExtendedFieldURI");
            onlineMeetingConfLinkEl.appendChild(extendedFieldUri);

            extendedFieldUri.setAttribute("DistinguishedPropertySetId", "PublicStrings");
            extendedFieldUri.setAttribute("PropertyName", "OnlineMeetingConfLink");
            extendedFieldUri.setAttribute("PropertyType", "String");

            Element extendedPropertyValue = document.createElementNS(NS_TYPES, "Value");
            onlineMeetingConfLinkEl.appendChild(extendedPropertyValue);
            extendedPropertyValue.setTextContent(onlineMeetingConfLinkText);
        }

        if (includeDefaultProperties)
        {
            // Location text depends on control protocol and meeting type; see returnLocation.
            calendarItem .appendChild(document.createElementNS(NS_TYPES, "Location"))
                    .setTextContent(locationText);
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "Subject"))
                    .setTextContent(getTitle(meeting));
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "HasAttachments"))
                    .setTextContent(String.valueOf(false));
            // Start and End are formatted by the inherited getTimestamp; Duration below is
            // computed from the same two times.
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "Start"))
                    .setTextContent(getTimestamp(meeting.getStartTime()));
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "End"))
                    .setTextContent(getTimestamp(meeting.getEndTime()));
            calendarItem .appendChild(document.createElementNS(NS_TYPES, "LegacyFreeBusyStatus"))
                    .setTextContent("Busy");
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "CalendarItemType"))
                    .setTextContent("Single");

            Element organizer = document.createElementNS(NS_TYPES, "Organizer");
            calendarItem.appendChild(organizer);
            // The organizer mailbox carries only the meeting's organizer name; createMailboxEl
            // leaves the email address empty.
            organizer.appendChild(createMailboxEl(document, meeting.getOrganizer()));

            // GETITEM adds a ForwardItem response object and exactly one required attendee, named
            // with the same localized string used for the BLUEJEANS location, marked Accept.
            if (options.getEwsAction() == EwsAction.GETITEM)
            {
                calendarItem.appendChild(document.createElementNS(NS_TYPES, "ResponseObjects"))
                        .appendChild(document.createElementNS(NS_TYPES, "ForwardItem"));
                Element requiredAttendees = document.createElementNS(NS_TYPES, "RequiredAttendees");
                calendarItem.appendChild(requiredAttendees);
                Element attendee = document.createElementNS(NS_TYPES, "Attendee");
                requiredAttendees.appendChild(attendee);
                attendee.appendChild(createMailboxEl(document,
                        strings.getString("calendar.bookings.location.blue_jeans")));
                attendee.appendChild(document.createElementNS(NS_TYPES, "ResponseType"))
                        .setTextContent("Accept");
            }
        }
        if (includeAllProperties || options.getAdditionalProperties().contains("item:Sensitivity"))
        {
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "Sensitivity"))
                    .setTextContent("Normal");
        }
        if (includeAllProperties || options.getAdditionalProperties().contains("calendar:IsMeeting"))
        {
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsMeeting"))
                    .setTextContent(String.valueOf(true));
        }
        if (includeAllProperties || options.getAdditionalProperties().contains("calendar:IsAllDayEvent"))
        {
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsAllDayEvent"))
                    .setTextContent(String.valueOf(false));
        }
        if (includeAllProperties || options.getAdditionalProperties().contains("calendar:Duration"))
        {
            // Joda prints the period in ISO-8601 standard form; a meeting from 10:00 to 11:30
            // yields "PT1H30M", and one lasting a full day yields "P1D".
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "Duration"))
                    .setTextContent(ISOPeriodFormat.standard().print(
                            new Period(meeting.getStartTime(), meeting.getEndTime())));
        }
        if (includeAllProperties || options.getAdditionalProperties().contains("calendar:IsCancelled"))
        {
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsCancelled"))
                    .setTextContent(String.valueOf(false));
        }
        // Unlike the neighbouring flags, ConferenceType is written only when requested by name;
        // AllProperties does not include it.
        if (options.getAdditionalProperties().contains("calendar:ConferenceType"))
        {
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "ConferenceType"))
                    .setTextContent(String.valueOf(0));
        }
        if (includeAllProperties || options.getAdditionalProperties().contains("calendar:IsOnlineMeeting"))
        {
            // True for BLUEJEANS and SKYPEFORBUSINESS join info, false only when no dial string
            // was found and the type is NONE.
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsOnlineMeeting")).setTextContent(
                    String.valueOf(dialStringUrlAndType.getMeetingType() != BlueJeansOrS4BMeetingType.NONE));
        }
        if (options.getAdditionalProperties().contains("OnlineMeetingExternalLink"))
        {
            // The URL is the web client link for BLUEJEANS, the generator's URL for
            // SKYPEFORBUSINESS, or an empty string for NONE.
            String onlineMeetingExternalLink = dialStringUrlAndType.getUrl();
            Element onlineMeetingExternalLinkEl = document.createElementNS(NS_TYPES, "ExtendedProperty");
            calendarItem.appendChild(onlineMeetingExternalLinkEl);
            Element extendedFieldUri = document.createElementNS(NS_TYPES, "ExtendedFieldURI");
            onlineMeetingExternalLinkEl.appendChild(extendedFieldUri);

            extendedFieldUri.setAttribute("DistinguishedPropertySetId", "PublicStrings");
            extendedFieldUri.setAttribute("PropertyName", "OnlineMeetingExternalLink");
            extendedFieldUri.setAttribute("PropertyType", "String");

            Element extendedPropertyValue = document.createElementNS(NS_TYPES, "Value");
            onlineMeetingExternalLinkEl.appendChild(extendedPropertyValue);
            extendedPropertyValue.setTextContent(onlineMeetingExternalLink);
        }
        if (includeAllProperties)
        {
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "ItemClass"))
                    .setTextContent("IPM.Appointment");
            calendarItem.appendChild(document.createElementNS(NS_TYPES, "IsRecurring"))
                    .setTextContent(String.valueOf(false));
        }
        return calendarItem;
    }
    /*
     * Returns the text for the "body" property
     * @param: endpoint, dialStringUrlAndType
     * - returns the dial string for Trio and unsupported endpoints OR
     * - returns empty string for HDX, RealPresence and Debut
     */
    static String returnBody(Endpoint endpoint, PolycomMeetingJoinInfo dialStringUrlAndType)
    {
        // Only REALPRESENCE_TRIO and unrecognised protocols get the prefixed dial string as body
        // text; for a NONE meeting that text is empty.
        switch (endpoint.getControlProtocol())
        {
        case POLYCOM_HTTP_REALPRESENCE_TRIO:
            return dialStringUrlAndType.getDialString();
        case POLYCOM_HTTP_HDX:
        case POLYCOM_HTTP_REALPRESENCE:
        case POLYCOM_HTTP_REALPRESENCE_DEBUT:
            return "";
        default:
            LOGGER.warn(endpoint.getControlProtocol() +
                    " is not supported for setting the text of body");
            return dialStringUrlAndType.getDialString();
        }
    }

    /*Return the text for "location" property
     * @param: endpoint, dialStringUrlAndType
     * trio, hdx, realpresence: location string for the meeting type, or the endpoint name
     *        when there is no meeting
     * debut:    dialstring/endpoint name
     * otherwise the dial string is returned
     */
    String returnLocation(Endpoint endpoint, PolycomMeetingJoinInfo dialStringUrlAndType)
    {
        // For TRIO, HDX and REALPRESENCE an unexpected meeting type breaks out of both switches,
        // so it logs two warnings and falls through to return the dial string.
        switch (endpoint.getControlProtocol())
        {
        case POLYCOM_HTTP_REALPRESENCE_TRIO:
        case POLYCOM_HTTP_HDX:
        case POLYCOM_HTTP_REALPRESENCE:
            switch (dialStringUrlAndType.getMeetingType())
            {
            case BLUEJEANS:
                return strings.getString("calendar.bookings.location.blue_jeans");
            case SKYPEFORBUSINESS:
                return strings.getString("calendar.bookings.location.skype_for_business");
            case NONE:
                // With no join info the endpoint's own name fills the location, so the field is
                // never left empty for these protocols.
                return endpoint.getName();
            default:
                LOGGER.warn(dialStringUrlAndType.getMeetingType() + " is not a valid meeting type. Must be "
                    + "either BLUEJEANS, SKYPEFORBUSINESS, or NONE.");
                break;
            }
        break;
        case POLYCOM_HTTP_REALPRESENCE_DEBUT:
            // For DEBUT a NONE meeting has an empty dial string, so the endpoint name is used
            // instead.
            if (StringUtils.hasText(dialStringUrlAndType.getDialString()))
            {
                return dialStringUrlAndType.getDialString();
            }
            else
            {
                return endpoint.getName();
            }
        default:
            // this will return below
            break;
        }
        LOGGER.warn(endpoint.getControlProtocol() +
                " is not supported for setting the text of location");
        return dialStringUrlAndType.getDialString();

    }

    /**
     * Return the text for "onlineMeetingConfLink" property
     * @param endpoint, dialStringUrlAndType
     * Logs a warning for endpoints that are not supported
     * For Trio: return empty string
     * For Debut: return empty string
     * For HDX and RealPresence: return the prefixed dial string
     */
    static String returnOnlineMeetingConfLink(Endpoint endpoint, PolycomMeetingJoinInfo dialStringUrlAndType)
    {
        // The value returned is the full string from getDialStringPrefix plus the bare dial
        // string, for example "conf:sip:" followed by the bare string for an HDX endpoint in a
        // SKYPEFORBUSINESS meeting; a NONE meeting gives an empty string.
        switch (endpoint.getControlProtocol())
        {
        case POLYCOM_HTTP_REALPRESENCE_TRIO:
        case POLYCOM_HTTP_REALPRESENCE_DEBUT:
            return "";
        case POLYCOM_HTTP_HDX:
        case POLYCOM_HTTP_REALPRESENCE:
            return dialStringUrlAndType.getDialString();
        default:
            LOGGER.warn(endpoint.getControlProtocol() +
                    " is not supported for setting the text of onlineMeetingConfLink property");
            return dialStringUrlAndType.getDialString();
        }
    }

    /**
     * Fall back to S4B if other option is not populated.
     */
    protected PolycomMeetingJoinInfo getDialStringAndUrlForBlueJeansOrS4B(Endpoint endpoint,
            DialStyle dialStyle, Meeting meeting)
    {
        // The inherited dial string takes priority: when it has non-whitespace text, the meeting
        // is typed BLUEJEANS and paired with the web client link, and the generator is not
        // consulted.
        String bareDialString = super.getDialString(endpoint, dialStyle, meeting);
        // If the default dial string location has set a value, return it.
        if (StringUtils.hasText(bareDialString))
        {
            return new PolycomMeetingJoinInfo(getDialStringPrefix(endpoint,
                    BlueJeansOrS4BMeetingType.BLUEJEANS)
                    + bareDialString, getWebMeetingClientLink(meeting),
                    BlueJeansOrS4BMeetingType.BLUEJEANS);
        }
        // The generator is reached only when the inherited dial string is empty or only
        // whitespace.
        SkypeForBusinessMeeting s4bm = skypeForBusinessDialStringGenerator.getSkypeForBusinessMeeting(meeting);
        bareDialString = s4bm.getBareDialString();
        if (StringUtils.hasText(bareDialString))
        {
            return new PolycomMeetingJoinInfo((getDialStringPrefix(endpoint, BlueJeansOrS4BMeetingType.SKYPEFORBUSINESS)
                    + bareDialString), s4bm.getUrl(), BlueJeansOrS4BMeetingType.SKYPEFORBUSINESS);
        }
        // When neither source yields text, the dial string and URL are both empty, which
        // downstream turns into an empty body, an endpoint-name location and IsOnlineMeeting
        // false.
        return new PolycomMeetingJoinInfo("", "", BlueJeansOrS4BMeetingType.NONE);
    }

    /**
     * Gets prefix for the dial string of the provided endpoint.
     */
    private static String getDialStringPrefix(Endpoint endpoint, BlueJeansOrS4BMeetingType meetingType)
    {
    	// The signaling part matters only for HDX and REALPRESENCE; TRIO always uses "conf:sip:",
    	// DEBUT uses "video number:", and other protocols get no prefix at all.
    	String prefix;
        String signalingProtocol;
        switch (meetingType)
        {
        // SKYPEFORBUSINESS meetings are always SIP, whatever the endpoint's own signaling setting.
        case SKYPEFORBUSINESS:
            signalingProtocol = "sip:";
            break;
        default:
            // For other meeting types the endpoint chooses among "", "h323:" and "sip:"; with the
            // empty choice an HDX prefix becomes just "conf:".
            signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, "", "h323:",
                "sip:");
        }
        switch (endpoint.getControlProtocol())
        {
        case POLYCOM_HTTP_REALPRESENCE_TRIO:
            prefix = "conf:sip:";
            break;
        case POLYCOM_HTTP_HDX:
        case POLYCOM_HTTP_REALPRESENCE:
            prefix = "conf:" + signalingProtocol;
            break;
        case POLYCOM_HTTP_REALPRESENCE_DEBUT:
            prefix = "video number:";
            break;
        default:
            prefix = "";
            break;
        }
        return prefix;
    }

    /**
     * The Id comes from generateItemId and can be parsed back with the itemIdTo methods; ChangeKey
     * is always written as an empty attribute.
     */
    private void populateItemId(Element calendarItem, Endpoint endpoint, Meeting meeting)
    {
        Document document = calendarItem.getOwnerDocument();
        Element itemId = document.createElementNS(NS_TYPES, "ItemId");
        calendarItem.appendChild(itemId);
        itemId.setAttribute("Id", generateItemId(meeting, endpoint));
        itemId.setAttribute("ChangeKey", "");
    }

    /**
     * Builds a Mailbox with the given display name, an empty EmailAddress and SMTP routing; it is
     * used for both the organizer and the attendee.
     */
    private static Element createMailboxEl(Document document, String name)
    {
        Element mailbox = document.createElementNS(NS_TYPES, "Mailbox");
        mailbox.appendChild(document.createElementNS(NS_TYPES, "Name")).setTextContent(name);
        mailbox.appendChild(document.createElementNS(NS_TYPES, "EmailAddress")).setTextContent(
                "");
        mailbox.appendChild(document.createElementNS(NS_TYPES, "RoutingType")).setTextContent("SMTP");
        return mailbox;
    }

    /**
     * Builds an https URI with the cluster's web client host and no port (-1), then appends the
     * meeting id and, only when the passcode has text, the passcode as a further path segment.
     */
    private static String getWebMeetingClientLink(Meeting meeting)
    {
        String host = meeting.getCluster().getWebMeetingClientAddress();
        try
        {
            UriBuilder uriBuilder = UriBuilder.fromUri(
                    new URI("https", null, host, -1, null, null, null));
            uriBuilder.path(meeting.getMeetingId());
            if (StringUtils.hasText(meeting.getPasscode()))
            {
                uriBuilder.path(meeting.getPasscode());
            }
            return uriBuilder.build().toString();
        }
        catch (URISyntaxException e)
        {
            LOGGER.warn("Invalid web meeting client link, omitting from GetItemResponse "
                    + "(host = {}, meetingId = {})", host, meeting.getMeetingId());
            return "";
        }
    }

    /**
     * Joins the meeting's instance id and the endpoint id as "meeting+" id "/endpoint+" id; for
     * instance id 42 and endpoint id 7 this gives "meeting+42/endpoint+7".
     */
    public static String generateItemId(Meeting meeting, Endpoint endpoint)
    {
        return "meeting+" + meeting.getInstanceId() + '/' + "endpoint+" + endpoint.getId();
    }

    /**
     * Returns the segment after "meeting+", which generateItemId fills from the instance id;
     * "meeting+42/endpoint+7" yields "42", and any string that does not match the whole pattern
     * yields null.
     */
    public static String itemIdToMeetingId(String itemId)
    {
        Matcher matcher = ITEM_ID_PATTERN.matcher(itemId);
        return matcher.matches() ? matcher.group("meetingId") : null;
    }

    /**
     * Same pattern as itemIdToMeetingId, returning the segment after "endpoint+";
     * "meeting+42/endpoint+7" yields "7", a non-matching string yields null.
     */
    public static String itemIdToEndpointId(String itemId)
    {
        Matcher matcher = ITEM_ID_PATTERN.matcher(itemId);
        return matcher.matches() ? matcher.group("endpointId") : null;
    }

    /**
     * Builds a Success/NoError subscribe response; the subscription id and watermark are constant
     * literals, identical on every call.
     */
    public Document subscribe()
    {
        Document document = createDocument();
        Element subscribeResponse = document.createElementNS(NS_MESSAGES, "SubscribeResponse");
        document.appendChild(subscribeResponse);
        Node responseMessages = subscribeResponse
                .appendChild(document.createElementNS(NS_MESSAGES, "ResponseMessages"));
        Element subscribeResponseMessage = document.createElementNS(NS_MESSAGES,
                "SubscribeResponseMessage");
        responseMessages.appendChild(subscribeResponseMessage);
        subscribeResponseMessage.setAttribute("ResponseClass", "Success");

        Element responseCode = document.createElementNS(NS_MESSAGES, "ResponseCode");
        responseCode.setTextContent("NoError");
        subscribeResponseMessage.appendChild(responseCode);

        Element subscriptionId = document.createElementNS(NS_MESSAGES, "SubscriptionId");
        subscriptionId.setTextContent("DgB2YWRlci5iam4ubW9iaRAAAADtut2nAqIrSZaeVFQb9vKi9clGxnK90wg=");
        subscribeResponseMessage.appendChild(subscriptionId);

        Element watermark = document.createElementNS(NS_MESSAGES, "Watermark");
        watermark.setTextContent("AQAAAGvzJwYTXrNDmMgXfqr0HiLX2jsAAAAAAAA=");
        subscribeResponseMessage.appendChild(watermark);
        return document;
    }

    /**
     * Echoes the caller's subscription id and watermark back in a single StatusEvent notification
     * with MoreEvents false, reporting no item changes.
     */
    public Document getEvents(String subscriptionId, String watermark)
    {
        Document document = createDocument();
        Element getEventsResponse = document.createElementNS(NS_MESSAGES, "GetEventsResponse");
        document.appendChild(getEventsResponse);
        Node responseMessages = getEventsResponse
                .appendChild(document.createElementNS(NS_MESSAGES, "ResponseMessages"));
        Element getEventsResponseMessage = document.createElementNS(NS_MESSAGES,
                "GetEventsResponseMessage");
        responseMessages.appendChild(getEventsResponseMessage);

        getEventsResponseMessage.setAttribute("ResponseClass", "Success");

        Element responseCode = document.createElementNS(NS_MESSAGES, "ResponseCode");
        responseCode.setTextContent("NoError");
        getEventsResponseMessage.appendChild(responseCode);

        Element notification = document.createElementNS(NS_MESSAGES, "Notification");
        getEventsResponseMessage.appendChild(notification);

        Element subscriptionIdEl = document.createElementNS(NS_TYPES, "SubscriptionId");
        subscriptionIdEl.setTextContent(subscriptionId);
        notification.appendChild(subscriptionIdEl);

        Element previousWatermark = document.createElementNS(NS_TYPES, "PreviousWatermark");
        previousWatermark.setTextContent(watermark);
        notification.appendChild(previousWatermark);

        Element moreEvents = document.createElementNS(NS_TYPES, "MoreEvents");
        moreEvents.setTextContent(String.valueOf(false));
        notification.appendChild(moreEvents);

        Element statusEvent = document.createElementNS(NS_TYPES, "StatusEvent");
        notification.appendChild(statusEvent);

        // The StatusEvent watermark is the same value as PreviousWatermark, so a client polling
        // with it gets that watermark back unchanged.
        Element watermarkEl = document.createElementNS(NS_TYPES, "Watermark");
        statusEvent.appendChild(watermarkEl);
        watermarkEl.setTextContent(watermark);

        return document;
    }

    /**
     * Each constant carries the root and message element names that createBookings uses;
     * createCalendarItem also checks for GETITEM to add Body, ResponseObjects and attendees.
     */
    public static enum EwsAction
    {
        FINDITEM("FindItemResponse", "FindItemResponseMessage"),
        GETITEM("GetItemResponse", "GetItemResponseMessage");

        /** The response element name. */
        public final String responseName;

        /** The response message element name. */
        public final String responseMessageName;

        private EwsAction(String responseName, String responseMessageName)
        {
            this.responseName = responseName;
            this.responseMessageName = responseMessageName;
        }

    }
}
