/*
 * Stand-in for generated Cisco client code: the Axis2/XMLBeans client of the Cisco TelePresence IX CalendarService
 * (SOAP sendCalendarDisplay at /cgi-bin/tbcss/CalendarService), whose WSDL no registry serves. Only the members the
 * Listener Service calls, written by hand over plain DOM; the request is really sent and the answer really read.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import lombok.Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SOAP header {@code <cal:Authentication>} with the device user name and its password in base64.
 */
public class AuthenticationDocument {

    private Authentication authentication;

    public Authentication addNewAuthentication() {
        authentication = new Authentication();
        return authentication;
    }

    Element toElement(Document document) {
        Element element = document.createElementNS(CalendarServiceStub.NS, "cal:Authentication");
        CalendarServiceStub.append(element, "userName", authentication.getUserName());
        CalendarServiceStub.append(element, "passWord", authentication.getPassWord());
        return element;
    }

    /**
     * Creates documents.
     */
    public static final class Factory {
        private Factory() {
        }

        public static AuthenticationDocument newInstance() {
            return new AuthenticationDocument();
        }
    }

    /**
     * User name and base64 password.
     */
    @Data
    public static class Authentication {
        private String userName;
        private String passWord;
    }
}
