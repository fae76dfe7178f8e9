package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import org.joda.time.Seconds;

/**
 * Options of Cisco bookings: how long before its start a meeting is shown as starting.
 */
public class CiscoBookingOptions {
    private final Seconds startBuffer;

    public CiscoBookingOptions(Seconds startBuffer) {
        this.startBuffer = startBuffer;
    }

    public Seconds getStartBuffer() {
        return startBuffer;
    }
}
