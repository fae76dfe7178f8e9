package vc.bjn.catalyst.common.enums;

/**
 * How a bridge address is written into an endpoint's dial string: as the host name, or resolved to an IP address.
 */
public enum AddressStyle {
    HOSTNAME,
    IP
}
