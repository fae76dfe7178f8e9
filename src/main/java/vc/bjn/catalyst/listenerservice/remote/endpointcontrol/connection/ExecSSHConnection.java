/*
 * Runs each request as a single command on an exec channel of the session opened by the inherited
 * open, and returns everything the command writes to stdout. Each call opens and tears down its
 * own channel, so calls share only the session. Prototype scope gives every injection point its
 * own instance, and therefore its own session.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.config.Timeouts;

@Component
@Scope("prototype")
public class ExecSSHConnection extends AbstractSSHConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecSSHConnection.class);

    @Override
    public String call(String request) throws ListenerServiceException.ExternalSystemResponseException {

        String result = null;
        InputStream stdoutStream = null;
        ChannelExec channel = null;

        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(request);

            long requestId = getRequestId();
            LOGGER.trace("ssh-outgoing-{} >> {}", requestId, request);

            // With null stdin, the command receives no input.
            channel.setInputStream(null);

            // The stream is taken before connect so it is already attached when output starts to
            // arrive.
            stdoutStream = channel.getInputStream();
            channel.connect(Timeouts.SLEEPER_CELL_SSH_CLIENT); // TODO: Do we need to pass a timeout for the connect to work?
            // Reads until the channel reaches end of stream, which happens when the command
            // finishes, and decodes with the platform default charset.
            result = IOUtils.toString(stdoutStream);

            LOGGER.trace("ssh-outgoing-{} << {}", requestId, result);

        } catch (JSchException | IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException("SSH command failed: " + e.getMessage(), e, endpoint, request, null);
        } finally {
            // Runs on success and on failure; only the channel is released, and the session stays
            // open for later calls.
            IOUtils.closeQuietly(stdoutStream);
            if (channel != null) {
                channel.disconnect();
            }
        }

        return result;
    }
}
