package vc.bjn.catalyst.listenerservice.wizard.model;

import lombok.Data;

/**
 * The Listener Service (in Relay) that the setup wizard configures this installation as.
 */
@Data
public class ListenerInfo {
    private String listenerServiceId;
    private String listenerServiceName;
    private boolean hasOtherListeners;
}
