/*
 * Reads the build properties once, on the first call to get(), and keeps that instance for the
 * life of the class. Each raw value is passed through value() before it is stored. The date text
 * is also parsed into a DateTime, and a parse failure only leaves the date null.
 */
package vc.bjn.catalyst.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version, revision, build number and build date of this program, read from {@code build-info.properties}, which
 * Maven fills in at build time. Values that are missing or were not filled in are {@code null}.
 */
public final class BuildVersion {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildVersion.class);
    private static final String RESOURCE = "/build-info.properties";
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Guarded by get()'s lock and never reset. A missing or unreadable resource is therefore
     * cached as an all-null instance and never read again.
     */
    private static BuildVersion instance;

    private final String version;
    private final String revision;
    private final String build;
    private final DateTime date;

    private BuildVersion(Properties properties) {
        version = value(properties, "version");
        revision = value(properties, "revision");
        build = value(properties, "build");
        String dateText = value(properties, "date");
        DateTime parsed = null;
        if (dateText != null) {
            try {
                // withOffsetParsed keeps the offset written in the text, e.g. a "+0200" suffix,
                // instead of converting to the default zone.
                parsed = DateTimeFormat.forPattern(DATE_PATTERN).withOffsetParsed().parseDateTime(dateText);
            } catch (IllegalArgumentException e) {
                // An unparseable date leaves date null, while version, revision and build are
                // still kept.
                LOGGER.debug("Unparseable build date {}", dateText);
            }
        }
        date = parsed;
    }

    public static synchronized BuildVersion get() {
        if (instance == null) {
            Properties properties = new Properties();
            try (InputStream in = BuildVersion.class.getResourceAsStream(RESOURCE)) {
                // getResourceAsStream gives null when the resource is absent. The Properties then
                // stay empty and every getter returns null.
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                LOGGER.warn("Unable to read {}", RESOURCE, e);
            }
            instance = new BuildVersion(properties);
        }
        return instance;
    }

    private static String value(Properties properties, String key) {
        // A whitespace-only value is not empty and holds no placeholder, so it trims to "" rather
        // than null.
        String value = properties.getProperty(key);
        // an unfiltered resource still holds the ${...} placeholders
        return value == null || value.isEmpty() || value.contains("${") ? null : value.trim();
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }

    public String getBuild() {
        return build;
    }

    public DateTime getDate() {
        return date;
    }
}
