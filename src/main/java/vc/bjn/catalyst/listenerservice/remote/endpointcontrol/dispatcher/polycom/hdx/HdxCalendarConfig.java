/*
 * Holds the HDX calendaring settings as field names mapped to string values. Each setter of the
 * shared calendar interface writes exactly one field, so calling a setter again replaces the
 * earlier value, and a setter never called leaves its field absent.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import java.util.HashMap;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;

/**
 * The fields of the HDX calendaring form (a_calendaring.htm).
 */
public class HdxCalendarConfig extends HashMap<String, String> implements PolycomCalendarConfig {
    private static final long serialVersionUID = 1L;

    @Override
    public void setEnabled(boolean enabled) {
        // Every value in this map is a string, so the flag is stored as on or off.
        put("calendarenable", enabled ? "on" : "off");
    }

    @Override
    public void setServer(String server) {
        put("calendarserver", server);
    }

    @Override
    public void setUsername(String username) {
        put("calendarusername", username);
    }

    @Override
    public void setPassword(String password) {
        put("calendarpassword", password);
    }

    @Override
    public void setMailbox(String mailbox) {
        put("calendarmailbox", mailbox);
    }
}
