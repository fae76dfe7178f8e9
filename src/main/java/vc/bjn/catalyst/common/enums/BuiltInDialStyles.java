package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * Dial styles every Listener Service knows without asking Relay. An endpoint's dialStyle names one of these, or a Relay dial style id.
 * Formats use the template variables {meetingid}, {passcode} and {host}.
 */
public enum BuiltInDialStyles {
    /** meetingid.passcode@host */
    DEFAULT("{meetingid}.{passcode}@{host}", "{meetingid}@{host}"),
    /** host##meetingid#passcode (H.323 style) */
    HASH("{host}##{meetingid}#{passcode}", "{host}##{meetingid}"),
    /** host only: the caller enters the meeting id at the bridge's prompt */
    HOST_ONLY("{host}", "{host}");

    public final DialStyle dialStyle;

    BuiltInDialStyles(String formatWithPasscode, String formatWithoutPasscode) {
        DialStyle style = new DialStyle();
        style.setId(name());
        style.setName(name());
        style.setFormatWithPasscode(formatWithPasscode);
        style.setFormatWithoutPasscode(formatWithoutPasscode);
        this.dialStyle = style;
    }

    public static DialStyle getDefault() {
        return DEFAULT.dialStyle;
    }
}
