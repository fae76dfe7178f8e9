package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * Carries Relay's commands to one kind of video endpoint, the one named by {@link #getControlProtocol()}.
 */
public interface Dispatcher {

    /**
     * Makes the endpoint dial the given bridge address or dial string.
     */
    void dial(Endpoint endpoint, String bridgeAddressOrDialString) throws ExternalSystemException;

    /**
     * Ends the endpoint's calls.
     */
    void hangUp(Endpoint endpoint) throws ExternalSystemException;

    /**
     * Tells whether the endpoint is in a call and whether its microphone is muted.
     */
    CallState getCallState(Endpoint endpoint) throws ExternalSystemException;

    /**
     * Mutes or unmutes the endpoint's microphone.
     */
    void setMicrophoneMuted(Endpoint endpoint, boolean muted) throws ExternalSystemException;

    /**
     * Puts the meetings on the endpoint's calendar (or points the endpoint at this listener for them).
     *
     * @param force push even when the endpoint is in a call
     * @return true when the meetings were pushed
     */
    boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ExternalSystemException;

    /**
     * @return the control protocol this dispatcher speaks
     */
    ControlProtocol getControlProtocol();
}
