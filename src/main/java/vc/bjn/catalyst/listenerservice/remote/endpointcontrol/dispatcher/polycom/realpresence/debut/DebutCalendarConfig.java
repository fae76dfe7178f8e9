package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.debut;

import lombok.Data;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;

/**
 * The "calendarSettings" of a Debut's PUT /api/settings (null fields are left out).
 */
@Data
public class DebutCalendarConfig implements PolycomCalendarConfig {
    private boolean enabled;
    private String server;
    private String username;
    private String password;
    private String mailbox;
}
