package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signalling protocol an endpoint dials with.
 */
public enum SignalingProtocol {
    AUTO,
    H323,
    SIP;

    /**
     * Picks the value matching the endpoint's signalling protocol; an endpoint without one counts as AUTO.
     */
    public static <T> T getForEndpoint(Endpoint endpoint, T auto, T h323, T sip) {
        SignalingProtocol protocol = endpoint == null ? null : endpoint.getSignalingProtocol();
        if (protocol == null) {
            return auto;
        }
        switch (protocol) {
            case H323:
                return h323;
            case SIP:
                return sip;
            default:
                return auto;
        }
    }
}
