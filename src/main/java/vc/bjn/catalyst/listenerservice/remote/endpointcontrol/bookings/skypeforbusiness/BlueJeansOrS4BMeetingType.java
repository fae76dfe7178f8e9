/*
 * Three constants naming a meeting type; NONE is a real, non-null value.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness;

public enum BlueJeansOrS4BMeetingType {
    BLUEJEANS, SKYPEFORBUSINESS, NONE
}
