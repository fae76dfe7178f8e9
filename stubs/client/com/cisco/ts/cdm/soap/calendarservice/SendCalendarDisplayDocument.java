/*
 * Stand-in for generated Cisco client code: the Axis2/XMLBeans client of the Cisco TelePresence IX CalendarService
 * (SOAP sendCalendarDisplay at /cgi-bin/tbcss/CalendarService), whose WSDL no registry serves. Only the members the
 * Listener Service calls, written by hand over plain DOM; the request is really sent and the answer really read.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The request body {@code <cal:sendCalendarDisplay>}: the meetings to show, each a {@code <cal:meeting>}.
 */
public class SendCalendarDisplayDocument {

    private SendCalendarDisplay sendCalendarDisplay;

    public void setSendCalendarDisplay(SendCalendarDisplay sendCalendarDisplay) {
        this.sendCalendarDisplay = sendCalendarDisplay;
    }

    /**
     * Throws NullPointerException when setSendCalendarDisplay was never called. An empty XMLBeans
     * document gives its text instead of failing.
     */
    public String xmlText() {
        return CalendarServiceStub.xmlText(toElement(CalendarServiceStub.newDocument()));
    }

    Element toElement(Document document) {
        Element element = document.createElementNS(CalendarServiceStub.NS, "cal:sendCalendarDisplay");
        for (Meeting meeting : sendCalendarDisplay.getMeetingArray()) {
            Element meetingElement = (Element) element.appendChild(document.createElementNS(CalendarServiceStub.NS, "cal:meeting"));
            CalendarServiceStub.append(meetingElement, "meetingId", meeting.getMeetingId());
            CalendarServiceStub.append(meetingElement, "subject", meeting.getSubject());
            CalendarServiceStub.append(meetingElement, "organizer", meeting.getOrganizer());
            CalendarServiceStub.append(meetingElement, "startTime", meeting.getStartTime());
            CalendarServiceStub.append(meetingElement, "endTime", meeting.getEndTime());
            CalendarServiceStub.append(meetingElement, "startTimeBuffer", meeting.getStartTimeBuffer());
            CalendarServiceStub.append(meetingElement, "number", meeting.getNumber());
            CalendarServiceStub.append(meetingElement, "protocol", meeting.getProtocol());
        }
        return element;
    }

    /**
     * Creates documents.
     */
    public static final class Factory {
        private Factory() {
        }

        public static SendCalendarDisplayDocument newInstance() {
            return new SendCalendarDisplayDocument();
        }
    }

    /**
     * The list of meetings.
     */
    public static class SendCalendarDisplay {
        private final List<Meeting> meetings = new ArrayList<>();

        public Meeting addNewMeeting() {
            Meeting meeting = new Meeting();
            meetings.add(meeting);
            return meeting;
        }

        public Meeting[] getMeetingArray() {
            return meetings.toArray(new Meeting[0]);
        }

        /**
         * Creates the element.
         */
        public static final class Factory {
            private Factory() {
            }

            public static SendCalendarDisplay newInstance() {
                return new SendCalendarDisplay();
            }
        }
    }

    /**
     * One meeting: times are ISO 8601 in UTC, the start buffer in seconds; number and protocol are empty when there is
     * nothing to dial.
     */
    @Data
    public static class Meeting {
        private String meetingId;
        private String subject;
        private String organizer;
        private String startTime;
        private String endTime;
        private int startTimeBuffer;
        private String number;
        private String protocol;
    }
}
