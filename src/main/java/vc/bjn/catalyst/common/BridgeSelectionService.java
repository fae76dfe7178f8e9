package vc.bjn.catalyst.common;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.helios.common.enums.Cluster;
import vc.bjn.helios.common.enums.MeetingType;

/**
 * Picks the bridge address an endpoint dials for a meeting: the meeting's cluster's Teams address for Teams meetings,
 * else its SIP address for SIP endpoints and its H.323 address otherwise. A meeting without a cluster is on PROD.
 */
@Service
@Profile("default")
public class BridgeSelectionService {

    public String lookupBridgeAddress(Endpoint endpoint, Meeting meeting) {
        Cluster cluster = meeting.getCluster() != null ? meeting.getCluster() : Cluster.PROD;
        if (meeting.getMeetingType() == MeetingType.TEAMS) {
            return cluster.getTeamsAddress();
        }
        return SignalingProtocol.getForEndpoint(endpoint, cluster.getH323Address(), cluster.getH323Address(), cluster.getSipAddress());
    }
}
