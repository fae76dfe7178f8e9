package vc.bjn.catalyst.listenerservice.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vc.bjn.catalyst.listenerservice.service.userswitcher.JnaUserSwitcherService;

/**
 * -Drunas.user as ListenerServiceMain.initLogging applies it (started as root): the log file gets the user,
 * the user's primary group and rw-rw-r--, and so does the next file after a roll-over.
 */
public class PermissionsAwareRollingFileAppenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        LogManager.resetConfiguration();
    }

    @Test
    public void runAsUserChownsTheLogFileAndEachRolledOverFile() throws Exception {
        // Only root can hand a file to another user, so the test is skipped for any other user.
        Assume.assumeTrue("root".equals(System.getProperty("user.name")));
        File logFile = new File(folder.getRoot(), "listenerservice.log");
        Properties log4j = new Properties();
        log4j.setProperty("log4j.rootLogger", "INFO, file");
        log4j.setProperty("log4j.appender.file", PermissionsAwareRollingFileAppender.class.getName());
        log4j.setProperty("log4j.appender.file.File", logFile.getPath());
        log4j.setProperty("log4j.appender.file.layout", "org.apache.log4j.SimpleLayout");
        PropertyConfigurator.configure(log4j);
        Logger.getRootLogger().info("as root");

        // The group is looked up because the primary group of nobody has different names on
        // different systems.
        String group = new JnaUserSwitcherService().getUser("nobody").getPrimaryGroup().getName();
        Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
        PermissionsAwareRollingFileAppender appender = null;
        while (appenders.hasMoreElements()) {
            Appender next = (Appender) appenders.nextElement();
            if (next instanceof PermissionsAwareRollingFileAppender) {
                appender = (PermissionsAwareRollingFileAppender) next;
                // These settings go onto the live appender and are then applied to the file it
                // already has open, matching what initLogging does.
                appender.setFilePermissions("rw-rw-r--");
                appender.setFileOwner("nobody");
                appender.setFileGroup(group);
                appender.applyPermissionsToCurrentLogFile();
            }
        }
        // If no such appender was attached, `appender` stays null and the roll-over call fails.
        assertOwnedByNobody(logFile.toPath(), group);

        // A roll-over renames the file to .1 and opens a new file. The new file must get the same
        // owner, group and mode.
        appender.rollOver();
        Logger.getRootLogger().info("after roll-over");
        assertTrue(new File(logFile.getPath() + ".1").isFile());
        assertOwnedByNobody(logFile.toPath(), group);
    }

    private static void assertOwnedByNobody(Path path, String group) throws Exception {
        PosixFileAttributes attributes = Files.readAttributes(path, PosixFileAttributes.class);
        assertEquals("nobody", attributes.owner().getName());
        assertEquals(group, attributes.group().getName());
        assertEquals("rw-rw-r--", PosixFilePermissions.toString(attributes.permissions()));
    }
}
