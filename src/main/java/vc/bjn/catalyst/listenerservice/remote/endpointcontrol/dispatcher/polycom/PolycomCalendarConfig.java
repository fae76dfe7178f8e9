package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

/**
 * The Exchange calendaring settings of a Polycom endpoint, as {@link PolycomHttpDispatcher#populateCalendarConfig} writes them.
 */
public interface PolycomCalendarConfig {

    void setEnabled(boolean enabled);

    /** The Exchange server: host, or host:port when the port isn't 443. */
    void setServer(String server);

    void setUsername(String username);

    void setPassword(String password);

    void setMailbox(String mailbox);
}
