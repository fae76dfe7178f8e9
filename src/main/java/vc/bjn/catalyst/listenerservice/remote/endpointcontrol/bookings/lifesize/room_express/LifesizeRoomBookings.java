package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory entries of a Lifesize Room/Express calendar: one local contact and one meeting entry per meeting.
 */
public class LifesizeRoomBookings {
    private final List<DirectoryLocalContact> contacts = new ArrayList<>();
    private final List<DirectoryMeeting> meetings = new ArrayList<>();

    public List<DirectoryLocalContact> getContacts() {
        return contacts;
    }

    public List<DirectoryMeeting> getMeetings() {
        return meetings;
    }
}
