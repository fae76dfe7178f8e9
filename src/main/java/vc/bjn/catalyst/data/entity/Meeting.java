/*
 * Carries one meeting instance; Lombok's @Data generates getters, setters, equals, hashCode and
 * toString over every field.
 */
package vc.bjn.catalyst.data.entity;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Data;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.helios.common.enums.Cluster;
import vc.bjn.helios.common.enums.MeetingType;

/**
 * A scheduled meeting instance, as Relay describes it.
 */
@Data
public class Meeting {
    /** hex string */
    private String instanceId;
    private String meetingId;
    private String passcode;
    private String title;
    private String description;
    private String organizer;
    private DateTime startTime;
    private DateTime endTime;
    private MeetingVisibility meetingVisibility;
    /**
     * BridgeSelectionService treats null as the PROD cluster.
     */
    private Cluster cluster;
    /**
     * TEAMS makes bridge lookup return the cluster's Teams address whatever the endpoint's
     * signalling protocol.
     */
    private MeetingType meetingType;
    private List<String> endpointIds;
}
