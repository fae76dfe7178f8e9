package vc.bjn.catalyst.data.entity;

import lombok.Data;

/**
 * How a dial string is built from a meeting. Formats use the template variables {meetingid}, {passcode} and {host}.
 */
@Data
public class DialStyle {
    private String id;
    private String name;
    private String formatWithPasscode;
    private String formatWithoutPasscode;
}
