package vc.bjn.catalyst.data.message.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The reply to a command that returns nothing else: {@code success} is true when it was carried out (for pushMeetings,
 * false when the endpoint was busy and the push was not forced).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SuccessResult implements RemoteResult {
    private boolean success;
}
