/*
 * STAND-IN for the Axis2 (ADB) client code that wsdl2java generates from Exchange's Services.wsdl, which no registry
 * serves. It keeps the generated constructor (ConfigurationContext, String targetEndpoint) and only the operations
 * the Listener Service calls (FindItem on a calendar view, GetFolder), with small beans holding the fields used.
 * Like the generated stub it sends real SOAP 1.1 through Axis2's ServiceClient (HTTP transport, the auth/proxy
 * options set on _getServiceClient().getOptions()) to the target endpoint and reads the answer.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

import lombok.Data;

/**
 * ExchangeServicesStub: EWS client (stand-in for the generated stub; see the file comment).
 */
public class ExchangeServicesStub extends Stub {

    public static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
    public static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";

    private static final OMFactory FACTORY = OMAbstractFactory.getOMFactory();
    private static final OMNamespace M = FACTORY.createOMNamespace(MESSAGES_NS, "m");
    private static final OMNamespace T = FACTORY.createOMNamespace(TYPES_NS, "t");

    public ExchangeServicesStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        _serviceClient = new ServiceClient(configurationContext, null);
        _service = _serviceClient.getAxisService();
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
        _serviceClient.getOptions().setCallTransportCleanup(true);
        // The server version header is fixed to Exchange2010_SP2 for every call. The generated
        // stub takes RequestServerVersion as an argument of each operation.
        OMElement version = FACTORY.createOMElement("RequestServerVersion", T);
        version.addAttribute("Version", "Exchange2010_SP2", null);
        _serviceClient.addHeader(version);
    }

    /** FindItem: the calendar items of a mailbox's calendar folder in a CalendarView window. */
    public FindItemResponse findItem(FindItem findItem) throws RemoteException {
        // The traversal, the Default item shape and the calendar folder are fixed here. The
        // generated stub sends the FindItem bean as the caller built it.
        OMElement request = FACTORY.createOMElement("FindItem", M);
        request.addAttribute("Traversal", "Shallow", null);
        child(child(request, M, "ItemShape"), T, "BaseShape").setText("Default");
        OMElement view = child(request, M, "CalendarView");
        view.addAttribute("StartDate", DatatypeConverter.printDateTime(findItem.getStartDate()), null);
        view.addAttribute("EndDate", DatatypeConverter.printDateTime(findItem.getEndDate()), null);
        folderId(child(request, M, "ParentFolderIds"), "calendar", findItem.getMailbox());

        OMElement message = call("FindItem", request);
        FindItemResponse response = new FindItemResponse();
        readStatus(message, response);
        OMElement items = path(message, M, "RootFolder", T, "Items");
        if (items != null) {
            for (Iterator<OMElement> it = items.getChildrenWithName(new QName(TYPES_NS, "CalendarItem")); it.hasNext();) {
                OMElement item = it.next();
                CalendarItem calendarItem = new CalendarItem();
                OMElement itemId = item.getFirstChildWithName(new QName(TYPES_NS, "ItemId"));
                calendarItem.setItemId(itemId == null ? null : itemId.getAttributeValue(new QName("Id")));
                calendarItem.setSubject(text(item, "Subject"));
                calendarItem.setLocation(text(item, "Location"));
                String start = text(item, "Start");
                String end = text(item, "End");
                calendarItem.setStart(start == null ? null : DatatypeConverter.parseDateTime(start));
                calendarItem.setEnd(end == null ? null : DatatypeConverter.parseDateTime(end));
                OMElement mailbox = path(item, T, "Organizer", T, "Mailbox");
                calendarItem.setOrganizer(mailbox == null ? null : text(mailbox, "EmailAddress"));
                response.getItems().add(calendarItem);
            }
        }
        return response;
    }

    /** GetFolder: a distinguished folder (e.g. "calendar") of the caller's mailbox. */
    public GetFolderResponse getFolder(GetFolder getFolder) throws RemoteException {
        OMElement request = FACTORY.createOMElement("GetFolder", M);
        child(child(request, M, "FolderShape"), T, "BaseShape").setText("Default");
        folderId(child(request, M, "FolderIds"), getFolder.getDistinguishedFolderId(), null);

        OMElement message = call("GetFolder", request);
        GetFolderResponse response = new GetFolderResponse();
        readStatus(message, response);
        return response;
    }

    /** Sends the request and returns its (only) response message element. */
    private OMElement call(String operation, OMElement request) throws AxisFault {
        _serviceClient.getOptions().setAction(MESSAGES_NS + "/" + operation);
        OMElement response = _serviceClient.sendReceive(request);
        // Only the first response message is read, and a missing one throws AxisFault. The
        // generated stub returns the whole response, with every message, to the caller.
        OMElement message = path(response, M, "ResponseMessages", M, operation + "ResponseMessage");
        if (message == null) {
            throw new AxisFault("No " + operation + "ResponseMessage in the answer from " + _serviceClient.getOptions().getTo().getAddress());
        }
        return message;
    }

    private static void folderId(OMElement parent, String id, String mailbox) {
        OMElement folderId = child(parent, T, "DistinguishedFolderId");
        folderId.addAttribute("Id", id, null);
        if (mailbox != null) {
            child(child(folderId, T, "Mailbox"), T, "EmailAddress").setText(mailbox);
        }
    }

    private static void readStatus(OMElement message, ResponseMessage response) {
        response.setResponseClass(message.getAttributeValue(new QName("ResponseClass")));
        response.setResponseCode(text(message, "ResponseCode"));
        response.setMessageText(text(message, "MessageText"));
    }

    private static OMElement child(OMElement parent, OMNamespace ns, String name) {
        return FACTORY.createOMElement(name, ns, parent);
    }

    private static OMElement path(OMElement element, OMNamespace ns1, String name1, OMNamespace ns2, String name2) {
        OMElement first = element == null ? null : element.getFirstChildWithName(new QName(ns1.getNamespaceURI(), name1));
        return first == null ? null : first.getFirstChildWithName(new QName(ns2.getNamespaceURI(), name2));
    }

    /** Text of a child element in the messages or types namespace, or null. */
    private static String text(OMElement parent, String name) {
        OMElement child = parent.getFirstChildWithName(new QName(TYPES_NS, name));
        if (child == null) {
            child = parent.getFirstChildWithName(new QName(MESSAGES_NS, name));
        }
        return child == null ? null : child.getText();
    }

    /** Common part of EWS response messages (ResponseClass Success/Warning/Error, ResponseCode, MessageText). */
    @Data
    public static class ResponseMessage {
        private String responseClass;
        private String responseCode;
        private String messageText;
    }

    @Data
    public static class FindItem {
        private String mailbox;
        private Calendar startDate;
        private Calendar endDate;
    }

    @Data
    @lombok.EqualsAndHashCode(callSuper = true)
    public static class FindItemResponse extends ResponseMessage {
        private List<CalendarItem> items = new ArrayList<>();
    }

    @Data
    public static class CalendarItem {
        private String itemId;
        private String subject;
        private Calendar start;
        private Calendar end;
        private String location;
        private String organizer;
    }

    @Data
    public static class GetFolder {
        private String distinguishedFolderId;
    }

    public static class GetFolderResponse extends ResponseMessage {
    }
}
