/*
 * Stand-in for generated Cisco client code: the Axis2/XMLBeans client of the Cisco TelePresence IX CalendarService
 * (SOAP sendCalendarDisplay at /cgi-bin/tbcss/CalendarService), whose WSDL no registry serves. Only the members the
 * Listener Service calls, written by hand over plain DOM; the request is really sent and the answer really read.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import org.w3c.dom.Element;

/**
 * The answer {@code <cal:sendCalendarDisplayResponse><cal:parameters>} with responseCode (1 = success) and responseString.
 */
public class SendCalendarDisplayResponseDocument {

    private final Element element;
    private final SendCalendarDisplayResponse sendCalendarDisplayResponse;

    private SendCalendarDisplayResponseDocument(Element element) {
        this.element = element;
        Element parameters = CalendarServiceStub.child(element, CalendarServiceStub.NS, "parameters");
        Element code = parameters == null ? null : CalendarServiceStub.child(parameters, CalendarServiceStub.NS, "responseCode");
        // A missing parameters or responseCode element fails here with IllegalArgumentException,
        // and a non-numeric code fails with NumberFormatException. XMLBeans parses such answers
        // without these checks.
        if (code == null) {
            throw new IllegalArgumentException("no parameters/responseCode in " + xmlText());
        }
        Element string = CalendarServiceStub.child(parameters, CalendarServiceStub.NS, "responseString");
        this.sendCalendarDisplayResponse = new SendCalendarDisplayResponse(new SendCalendarDisplayResponse.Parameters(
                Integer.parseInt(code.getTextContent().trim()), string == null ? null : string.getTextContent()));
    }

    public SendCalendarDisplayResponse getSendCalendarDisplayResponse() {
        return sendCalendarDisplayResponse;
    }

    public String xmlText() {
        return CalendarServiceStub.xmlText(element);
    }

    /**
     * Reads documents.
     */
    public static final class Factory {
        private Factory() {
        }

        public static SendCalendarDisplayResponseDocument parse(Element sendCalendarDisplayResponse) {
            return new SendCalendarDisplayResponseDocument(sendCalendarDisplayResponse);
        }
    }

    /**
     * The response element.
     */
    public static class SendCalendarDisplayResponse {
        private final Parameters parameters;

        SendCalendarDisplayResponse(Parameters parameters) {
            this.parameters = parameters;
        }

        public Parameters getParameters() {
            return parameters;
        }

        /**
         * The result of the call.
         */
        public static class Parameters {
            private final int responseCode;
            private final String responseString;

            Parameters(int responseCode, String responseString) {
                this.responseCode = responseCode;
                this.responseString = responseString;
            }

            public int getResponseCode() {
                return responseCode;
            }

            public String getResponseString() {
                return responseString;
            }
        }
    }
}
