/*
 * Uploads a support bundle. readEmailAndSendLogs asks for an email address and loads
 * config.properties into a Properties object. It then builds an in-memory zip of the recent log
 * files plus a masked copy of that config file, and POSTs the zip to the configured API root. The
 * zip is built from the raw file; the loaded Properties only supply api.uri and the amqp
 * credentials used for Basic authorization. Nothing is uploaded when the address is blank, and
 * each failure ends in a console message rather than an exception.
 */
package vc.bjn.catalyst.listenerservice.logging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * {@code --upload-logs}: asks for the user's email address, zips the recent log files and config.properties
 * (passwords, tokens and secrets masked) and POSTs the zip to Relay at {@code <api.uri>support/logs?email=...}.
 * Runs without a Spring context, so it reads config.properties itself.
 */
public class LogSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogSender.class);
    private static final String DEFAULT_API_URI = "https://relay.service.example/api/";
    /**
     * Files last modified before now minus seven days are left out of the zip.
     */
    private static final long RECENT_MILLIS = TimeUnit.DAYS.toMillis(7);
    /**
     * Splits a property line into indent, key, separator and value. A key can't start with # or !,
     * so comment lines and blank lines never match.
     */
    private static final Pattern PROPERTY_LINE = Pattern.compile("^(\\s*)([^#!\\s=:]+)(\\s*[=:\\s]\\s*)(.*)$");
    /**
     * Matches any key that contains password, token or secret in any case, such as amqp.password
     * or api.Token.
     */
    private static final Pattern SECRET_KEY = Pattern.compile("(?i).*(password|token|secret).*");
    static final String MASK = "********";

    public void readEmailAndSendLogs() {
        String email = readEmail();
        // A null address means end of input or a read error; an address of only whitespace also
        // counts as none.
        if (email == null || email.trim().isEmpty()) {
            System.out.println("No email address given; logs were not uploaded.");
            return;
        }
        File configFile = ApplicationConfig.getActiveConfigFile();
        Properties config = new Properties();
        // A missing or unreadable config file leaves the Properties empty, so upload falls back to
        // the default API root and sends no credentials.
        if (configFile.isFile()) {
            try (InputStream in = new FileInputStream(configFile)) {
                config.load(in);
            } catch (IOException e) {
                LOGGER.warn("Unable to read {}", configFile, e);
            }
        }
        try {
            byte[] zip = zipLogsAndConfig(configFile);
            int status = upload(config, email.trim(), zip);
            // Any 2xx code counts as success, e.g. 204 / 100 = 2. A -1 from a response that isn't
            // valid HTTP gives 0 and is reported as a failure.
            if (status / 100 == 2) {
                System.out.println("Logs uploaded to Relay (" + zip.length + " bytes).");
            } else {
                System.out.println("Log upload failed: Relay answered HTTP " + status + ".");
            }
        } catch (IOException e) {
            LOGGER.warn("Log upload failed", e);
            System.out.println("Log upload failed: " + e);
        }
    }

    private String readEmail() {
        // System.console() is null when no terminal is attached, e.g. when input is piped in.
        // Stdin is then read directly, with the prompt flushed first so it shows before the read
        // blocks.
        Console console = System.console();
        if (console != null) {
            return console.readLine("Your email address: ");
        }
        System.out.print("Your email address: ");
        System.out.flush();
        try {
            return new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each recent log file goes under logs/, then the config file goes at the zip root. Closing
     * the ZipOutputStream before toByteArray writes the central directory; without it the bytes
     * are not a valid zip.
     */
    byte[] zipLogsAndConfig(File configFile) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File logFile : findRecentLogFiles()) {
                zip.putNextEntry(new ZipEntry("logs/" + logFile.getName()));
                Files.copy(logFile.toPath(), zip);
                zip.closeEntry();
            }
            if (configFile.isFile()) {
                zip.putNextEntry(new ZipEntry(configFile.getName()));
                // ISO-8859-1 maps every byte to a char, so reading can't fail on odd bytes and
                // writing back restores them. It is also the encoding Properties.load uses for
                // streams. Line endings all become \n.
                zip.write(maskSecrets(Files.readAllLines(configFile.toPath(), StandardCharsets.ISO_8859_1))
                    .getBytes(StandardCharsets.ISO_8859_1));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * @return the files of the root logger's file appenders, with their rolled-over siblings, changed in the last week.
     */
    private List<File> findRecentLogFiles() {
        // Only the root logger's FileAppenders count. Siblings are files in the same directory
        // whose names start with the log file's name, so listener.log also picks up listener.log.1
        // and listener.log.2.
        List<File> files = new ArrayList<>();
        long since = System.currentTimeMillis() - RECENT_MILLIS;
        Enumeration<?> appenders = org.apache.log4j.Logger.getRootLogger().getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
                File logFile = new File(((FileAppender) appender).getFile()).getAbsoluteFile();
                File[] siblings = logFile.getParentFile().listFiles(
                    file -> file.isFile() && file.getName().startsWith(logFile.getName()) && file.lastModified() >= since);
                // listFiles returns null when the directory can't be read; that appender then adds
                // nothing.
                if (siblings != null) {
                    for (File sibling : siblings) {
                        // Two appenders in one directory with overlapping names would list the
                        // same file twice; contains keeps each file once.
                        if (!files.contains(sibling)) {
                            files.add(sibling);
                        }
                    }
                }
            }
        }
        return files;
    }

    static String maskSecrets(List<String> lines) {
        StringBuilder masked = new StringBuilder();
        for (String line : lines) {
            Matcher matcher = PROPERTY_LINE.matcher(line);
            // Only non-empty values of secret keys are replaced, and the indent, key and separator
            // are kept. "  amqp.password = abc" splits into "  ", "amqp.password", " = ", "abc"
            // and becomes "  amqp.password = ********", while "token=" stays as it is.
            if (matcher.matches() && SECRET_KEY.matcher(matcher.group(2)).matches() && !matcher.group(4).isEmpty()) {
                line = matcher.group(1) + matcher.group(2) + matcher.group(3) + MASK;
            }
            masked.append(line).append('\n');
        }
        return masked.toString();
    }

    private int upload(Properties config, String email, byte[] zip) throws IOException {
        // A trailing slash is added when missing, so a root ending in api and one ending in api/
        // both lead to api/support/logs.
        String apiRoot = config.getProperty("api.uri", DEFAULT_API_URI).trim();
        if (!apiRoot.endsWith("/")) {
            apiRoot += "/";
        }
        // The email is form-encoded into the query string, e.g. a+b@x becomes a%2Bb%40x.
        URL url = new URL(apiRoot + "support/logs?email=" + URLEncoder.encode(email, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("Content-Type", "application/zip");
            String authorization = basicAuthorization(config);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // Fixed-length mode sends a Content-Length equal to the zip size and streams the body
            // instead of buffering it again. The bytes written must match that length exactly.
            connection.setFixedLengthStreamingMode(zip.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(zip);
            }
            // HTTP error statuses come back here as codes rather than exceptions, so only
            // transport failures reach the caller as IOException.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return Basic credentials from amqp.username and the decrypted amqp.password, or null when there are none.
     */
    private String basicAuthorization(Properties config) {
        // Both settings must be non-blank. The password is decrypted with the username as the
        // second argument, and a failed decryption (null) also means no header is sent.
        String username = config.getProperty("amqp.username", "").trim();
        String encrypted = config.getProperty("amqp.password", "").trim();
        if (username.isEmpty() || encrypted.isEmpty()) {
            return null;
        }
        String password = new PasswordDecryptionService().decryptPassword(encrypted, username);
        if (password == null) {
            LOGGER.warn("Unable to decrypt amqp.password; uploading without credentials");
            return null;
        }
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
