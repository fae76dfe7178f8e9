/*
 * Enumerates the protocols used to control endpoints, each with a fixed default control port set
 * by its constructor. getDefaultCapabilities builds a new mutable set of every EndpointCapability
 * on each call, then removes entries depending on the protocol. Callers can change the returned
 * set without affecting other calls.
 */
package vc.bjn.catalyst.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vc.bjn.doc.annotations.DocComment;

public enum ControlProtocol {
    @DocComment("works on most Cisco and Tandberg endpoints, excluding CTS/TX/IX/DX")
    TANDBERG_HTTP(80),
    @DocComment("works on HDX and VSX")
    POLYCOM_HTTP_HDX(80),
    @DocComment("works on RealPresence Group series")
    POLYCOM_HTTP_REALPRESENCE(443),
    @DocComment("works on Trio")
    POLYCOM_HTTP_REALPRESENCE_TRIO(443),
    @DocComment("works on RealPresence Debut")
    POLYCOM_HTTP_REALPRESENCE_DEBUT(443),
    @DocComment("works on Room, Express, and Team")
    LIFESIZE_SSH(22),
    @DocComment("works on Icon")
    LIFESIZE_HTTP_ICON(443),
    @DocComment("requires Tely firmware 4.5 and a Tely Device API license")
    TELY_HTTP(8443),
    @DocComment("integrates with custom implementations using a well-defined REST service")
    MESH(443),
    @DocComment("requires StarLeaf Support to enable the Endpoint API Option for each Endpoint you want to use")
    STARLEAF_HTTP(23456),
    @DocComment("works on IX5000")
    CISCO_IX_SSH_SOAP(9501),
    @DocComment("works on PCS-XG80")
    SONY_HTTP_PCSXG80(80);

    private final int defaultControlPort;

    ControlProtocol(int defaultControlPort) {
        this.defaultControlPort = defaultControlPort;
    }

    public int getDefaultControlPort() {
        return defaultControlPort;
    }

    /**
     * Example: CISCO_IX_SSH_SOAP yields every capability except MUTE_MICROPHONE, while TELY_HTTP,
     * STARLEAF_HTTP and SONY_HTTP_PCSXG80 reach the default branch and lose CALENDAR_PUSH.
     */
    public Set<EndpointCapability> getDefaultCapabilities() {
        Set<EndpointCapability> capabilities = new HashSet<>();
        capabilities.addAll(Arrays.asList(EndpointCapability.values()));

        // Any constant without its own case, including one added later, falls to default and loses
        // CALENDAR_PUSH. A new protocol that supports calendar push must be listed with the cases
        // that only break.
        switch (this) {
            case MESH:
            case TANDBERG_HTTP:
            case LIFESIZE_HTTP_ICON:
            case LIFESIZE_SSH:
            case POLYCOM_HTTP_REALPRESENCE:
            case POLYCOM_HTTP_REALPRESENCE_DEBUT:
            case POLYCOM_HTTP_HDX:
                break;
            case CISCO_IX_SSH_SOAP:
                capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
                break;
            case POLYCOM_HTTP_REALPRESENCE_TRIO:
                capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
                break;
            default:
                capabilities.remove(EndpointCapability.CALENDAR_PUSH);
                break;

        }

        return capabilities;
    }
}
