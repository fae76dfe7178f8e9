package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a Polycom EWS request asks for: the action, the base shape (may be null) and the additional properties.
 */
@Data
@AllArgsConstructor
public class PolycomBookingOptions {
    private PolycomBookingsDocumentFactory.EwsAction ewsAction;
    private String baseShape;
    private List<String> additionalProperties;
}
