package vc.bjn.catalyst.common.enums;

/**
 * What a Listener Service can do with an endpoint, beyond dialing and hanging up.
 * See {@link ControlProtocol#getDefaultCapabilities()}.
 */
public enum EndpointCapability {
    MUTE_MICROPHONE,
    CALENDAR_PUSH
}
