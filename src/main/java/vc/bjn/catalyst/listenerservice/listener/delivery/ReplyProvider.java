package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

/**
 * Sends the reply to a command back to Relay.
 */
public interface ReplyProvider {

    /**
     * @param replyTo the reply address the command carried (nothing is sent when it is null)
     * @param correlationId the command's correlation id, sent back with the reply
     * @param body the reply (JSON)
     */
    void reply(String replyTo, String correlationId, byte[] body) throws IOException;
}
