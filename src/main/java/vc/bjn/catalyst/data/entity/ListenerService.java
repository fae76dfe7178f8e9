package vc.bjn.catalyst.data.entity;

import lombok.Data;

/**
 * A Listener Service registered in Relay.
 */
@Data
public class ListenerService {
    private String id;
    private String name;
}
