/*
 * Shared part of the SSH device stand-ins (LifesizeRoomStandIn, CiscoIxStandIn): an Apache MINA sshd server on
 * 127.0.0.1 with one password login, offering only the older algorithms that jsch 0.1.55 speaks.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

final class SshStandIns {

    private SshStandIns() {
    }

    /** An sshd (not started yet) on 127.0.0.1:port: ssh-rsa host key, dh-group14/1-sha1, aes128-ctr, hmac-sha1. */
    static SshServer server(int port, String user, String password) {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA");
        hostKey.setKeySize(2048);
        sshd.setKeyPairProvider(hostKey);
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setSignatureFactoriesNames("ssh-rsa");
        sshd.setCipherFactoriesNames("aes128-ctr");
        sshd.setMacFactoriesNames("hmac-sha1");
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setKeyboardInteractiveAuthenticator(null);
        return sshd;
    }

    /** An exec channel command: writes device.apply(command line) and exits (1 when the reply is an error). */
    static Command exec(String commandLine, UnaryOperator<String> device) {
        return new AbstractCommandSupport(commandLine, null) {
            @Override
            public void run() {
                try {
                    String reply = device.apply(getCommand());
                    getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    getOutputStream().flush();
                    onExit(reply.contains("error,") ? 1 : 0);
                } catch (IOException | RuntimeException e) {
                    onExit(-1, e.toString());
                }
            }
        };
    }

    /** Splits a command line into words; double quotes group words, a backslash escapes the next character. */
    static List<String> split(String commandLine) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            if (c == '\\' && i + 1 < commandLine.length()) {
                word = word == null ? new StringBuilder() : word;
                word.append(commandLine.charAt(++i));
            } else if (c == '"') {
                word = word == null ? new StringBuilder() : word;
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
