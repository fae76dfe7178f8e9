package vc.bjn.catalyst.data.message.result;

/**
 * The JSON body of a reply to a command from Relay.
 */
public interface RemoteResult {
}
