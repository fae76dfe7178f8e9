package vc.bjn.catalyst.common.enums;

/**
 * Who may see a meeting's details. A private meeting's title is hidden on endpoint calendars.
 */
public enum MeetingVisibility {
    PUBLIC,
    PRIVATE
}
