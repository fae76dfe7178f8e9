package vc.bjn.catalyst.common.enums;

/**
 * Whether meetings are pushed to (or polled by) an endpoint's calendar.
 */
public enum CalendarPushMode {
    ENABLED,
    DISABLED
}
