/*
 * Stand-in for generated Cisco client code: the Axis2/XMLBeans client of the Cisco TelePresence IX CalendarService
 * (SOAP sendCalendarDisplay at /cgi-bin/tbcss/CalendarService), whose WSDL no registry serves. Only the members the
 * Listener Service calls, written by hand over plain DOM; the request is really sent and the answer really read.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import java.rmi.RemoteException;

/**
 * The Cisco IX calendar service: shows a list of meetings on the device.
 */
public interface CalendarService {

    /**
     * Replaces the device's calendar with the meetings of the request.
     * @param sendCalendarDisplay the request body
     * @param authentication the SOAP header with the device user and its base64 password
     */
    SendCalendarDisplayResponseDocument sendCalendarDisplay(SendCalendarDisplayDocument sendCalendarDisplay,
            AuthenticationDocument authentication) throws RemoteException;
}
