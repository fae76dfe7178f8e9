/*
 * Drives an interactive shell on the endpoint: each call opens a shell channel, waits for the
 * prompt, types the request and collects output until the prompt appears again. The prompt is the
 * username followed by a colon and is set in open, so call depends on open having run first. Two
 * pipe pairs connect the channel's output and input to this class, and every call reuses one read
 * buffer held in an instance field.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.config.Timeouts;
import vc.bjn.catalyst.data.entity.Endpoint;

@Component
@Scope("prototype")
public class ShellSSHConnection extends AbstractSSHConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShellSSHConnection.class);

    /**
     * Limits a single read to 1024 bytes, not the size of a response, because waitForPrompt keeps
     * reading until the prompt appears.
     */
    private final byte[] promptBuffer = new byte[1024];

    private String prompt;

    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        // For example, username "admin" gives the prompt "admin:".
        prompt = endpoint.getUsername() + ":";
        return super.open(endpoint);
    }

    @Override
    public String call(String request) throws ListenerServiceException.ExternalSystemResponseException {

        String result = null;
        ChannelShell channel = null;
        PipedInputStream endpointResponseStream = null;
        PrintStream endpointRequestStream = null;

        try {
            channel = (ChannelShell) session.openChannel("shell");

            // the channel writes the endpoint's output into a pipe we read from
            endpointResponseStream = new PipedInputStream();
            channel.setOutputStream(new PipedOutputStream(endpointResponseStream));

            // we write into our output stream from which the channel reads
            PipedOutputStream outputStream = new PipedOutputStream();
            endpointRequestStream = new PrintStream(outputStream);
            channel.setInputStream(new PipedInputStream(outputStream));

            channel.connect(Timeouts.SLEEPER_CELL_SSH_CLIENT); // TODO: Do we need to pass a timeout for the connect to work?

            long requestId = getRequestId();
            // The first wait consumes any banner and the initial prompt, so the result holds only
            // what follows the request.
            waitForPrompt(endpointResponseStream, prompt, requestId);

            LOGGER.trace("ssh-outgoing-{} >> {}", requestId, request);
            // println adds a line separator, which submits the command to the shell.
            endpointRequestStream.println(request);

            // The result is everything read after the request was sent, up to and including the
            // closing prompt.
            result = waitForPrompt(endpointResponseStream, prompt, requestId);

        } catch (JSchException | IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException("SSH command failed: " + e.getMessage(), e, endpoint, request, null);

        } finally {
            // Closes both pipes and the channel on every call, whether or not it succeeded; the
            // session itself stays open.
            IOUtils.closeQuietly(endpointRequestStream);
            IOUtils.closeQuietly(endpointResponseStream);
            if (channel != null) {
                channel.disconnect();
            }
        }

        return result;
    }

    /**
     * Reads chunks until the accumulated text ends with the prompt; only the first lengthRead
     * bytes of the buffer are decoded, so bytes left from earlier reads never leak in. The end
     * check runs on the whole accumulated text, so a prompt split across reads is still found. For
     * example, with prompt "admin:", the chunks "OK\r\nad" and then "min:" return "OK\r\nadmin:".
     * End of stream before the prompt raises an IOException.
     */
    private String waitForPrompt(InputStream inputStream, String prompt, long requestId) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        boolean doesBuilderEndWithPrompt;

        do {
            // TODO: do I need to clear the buffer?
            int lengthRead = inputStream.read(promptBuffer);
            if (lengthRead < 0) {
                throw new IOException("Output ended before the prompt " + prompt);
            }
            String stringRead = new String(promptBuffer, 0, lengthRead, StandardCharsets.UTF_8);
            stringBuilder.append(stringRead);

            LOGGER.trace("ssh-outgoing-{} << {}", requestId, stringRead);

            doesBuilderEndWithPrompt = stringBuilder.length() >= prompt.length()
                    && prompt.equals(stringBuilder.substring(stringBuilder.length() - prompt.length(), stringBuilder.length()));

        } while (!doesBuilderEndWithPrompt);

        return stringBuilder.toString();
    }

}
