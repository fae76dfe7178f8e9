package vc.bjn.catalyst.data.message.result;

import lombok.Data;

/**
 * Whether an endpoint is in a call, and whether its microphone is muted.
 */
@Data
public class CallState implements RemoteResult {
    private boolean callActive;
    private boolean microphoneMuted;
}
