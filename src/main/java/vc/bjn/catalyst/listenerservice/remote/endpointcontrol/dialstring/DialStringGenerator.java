package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * Makes the string an endpoint dials to join a meeting.
 */
public interface DialStringGenerator {

    /**
     * @return the dial string, or null when there is no meeting id
     */
    String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle, AddressStyle addressStyle);
}
