package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness;

import vc.bjn.catalyst.data.entity.Meeting;

public interface SkypeForBusinessMeetingJoinInfoGenerator {

    /**
     * Examine a meeting and build the necessary Skype for business meeting to be joinable from an endpoint.
     * The S4BM dialstring included in the SkypeForBusinessMeeting will be empty if the meeting doesn't have all the required details.
     *
     * @param meeting Meeting object to examine
     * @return Skype for business meeting object that contains all the details about the S4B meeting including a dial string.
     */
    SkypeForBusinessMeeting getSkypeForBusinessMeeting(Meeting meeting);

}
