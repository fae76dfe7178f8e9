package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness;

import lombok.Data;

/**
 * The parts of a Skype for Business meeting link; each is "" when the meeting has none.
 */
@Data
public class SkypeForBusinessMeeting {
    private String enterpriseName = "";
    private String meetingId = "";
    private String username = "";
    private String url = "";
    private String bareDialString = "";
}
