/*
 * Carries an endpoint's time zone and locale as mutable options for Lifesize Room bookings. Both
 * values are stored exactly as given, with no null checks and no defaults, so any null passes
 * through to whoever reads them.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.Locale;

import org.joda.time.DateTimeZone;

public class LifesizeRoomBookingOptions {
    private DateTimeZone endpointTimeZone;
    private Locale endpointLocale;

    public LifesizeRoomBookingOptions(DateTimeZone endpointTimeZone, Locale endpointLocale) {
        super();
        this.endpointTimeZone = endpointTimeZone;
        this.endpointLocale = endpointLocale;
    }

    public DateTimeZone getEndpointTimeZone() {
        return endpointTimeZone;
    }

    public void setEndpointTimeZone(DateTimeZone endpointTimeZone) {
        this.endpointTimeZone = endpointTimeZone;
    }

    public Locale getEndpointLocale() {
        return endpointLocale;
    }

    public void setEndpointLocale(Locale endpointLocale) {
        this.endpointLocale = endpointLocale;
    }
    
}
