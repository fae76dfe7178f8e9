package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;

/**
 * The command-line jobs of the packaged jar that no other test runs: usage, version, password encryption and the start
 * without a config.properties.
 */
public class ListenerServiceMainIT {


    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs the jar in the folder with the given JVM options and arguments; returns the exit code and what it printed. */
    static Object[] run(File dir, List<String> jvmOptions, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Djava.awt.headless=true"));
        command.addAll(jvmOptions);
        File buildDir = new File(ListenerServiceMainIT.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile();
        command.addAll(Arrays.asList("-jar", new File(buildDir, "listenerservice-jar-with-dependencies.jar").getPath()));
        command.addAll(Arrays.asList(args));
        File out = new File(dir, "out.txt");
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        int exit = process.waitFor();
        return new Object[] {exit, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)};
    }

    @Test
    public void helpPrintsTheUsageAndAnUnknownOptionIsRefused() throws Exception {
        Object[] help = run(folder.getRoot(), new ArrayList<>(), "--help");
        assertEquals(0, help[0]);
        assertTrue((String) help[1], ((String) help[1]).contains("--encrypt-password") && ((String) help[1]).contains("--setup"));

        Object[] unknown = run(folder.getRoot(), new ArrayList<>(), "--bogus");
        assertEquals(1, unknown[0]);
        assertTrue((String) unknown[1], ((String) unknown[1]).contains("Unrecognized option: --bogus"));
    }

    @Test
    public void versionPrintsWhatTheBuildWrote() throws Exception {
        Object[] version = run(folder.getRoot(), new ArrayList<>(), "--version");
        String out = (String) version[1];
        assertEquals(0, version[0]);
        assertTrue(out, out.startsWith("Blue Jeans Relay Listener Service"));
        assertTrue(out, out.matches("(?s).*version: +\\d+\\.\\d+.*revision: +\\S+.*build: +\\S+.*date: +20\\d\\d-.*"));
    }

    @Test
    public void encryptedPasswordReadsBackAsThatUsersPassword() throws Exception {
        Object[] encrypted = run(folder.getRoot(), new ArrayList<>(), "--encrypt-password", "acme", "s3cret");
        String value = ((String) encrypted[1]).trim();
        assertEquals(0, encrypted[0]);
        assertEquals("s3cret", new AesSecretKeyPasswordEncrypter().decrypt(value, "acme".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void withoutConfigItSaysWhereItLookedAndHowToRunSetup() throws Exception {
        Object[] start = run(folder.getRoot(), new ArrayList<>());
        String out = (String) start[1];
        assertEquals(1, start[0]);
        assertTrue(out, out.contains("Property file is config.properties") && out.contains("No config.properties file was found"));
        assertTrue(out, out.contains("java -jar listenerservice-jar-with-dependencies.jar --setup"));
    }
}
