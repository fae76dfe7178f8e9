/*
 * Mutable holder pairing a dial string and URL with a meeting type from the sibling enum; the
 * constructor sets all three and each setter replaces one field on its own, with no validation or
 * null checks anywhere.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness.BlueJeansOrS4BMeetingType;

public class PolycomMeetingJoinInfo {
    private String dialString;
    private String url;
    /**
     * Typed by the enum, so it holds BLUEJEANS, SKYPEFORBUSINESS, NONE, or null if passed in.
     */
    private BlueJeansOrS4BMeetingType meetingType;

    public PolycomMeetingJoinInfo(String dialString, String url, BlueJeansOrS4BMeetingType meetingType) {
        this.dialString = dialString;
        this.url = url;
        this.meetingType = meetingType;
    }

    public BlueJeansOrS4BMeetingType getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(BlueJeansOrS4BMeetingType meetingType) {
        this.meetingType = meetingType;
    }

    public String getDialString() {
        return dialString;
    }

    public void setDialString(String dialString) {
        this.dialString = dialString;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
