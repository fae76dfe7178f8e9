package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the time zone and language a Lifesize Room/Express reports ({@code get locale timezone|language}) into
 * Java ones. Unknown values fall back to UTC and English.
 */
public final class LifesizeRoomLocalization {
    private static final Logger LOGGER = LoggerFactory.getLogger(LifesizeRoomLocalization.class);

    private LifesizeRoomLocalization() {
    }

    /**
     * An IANA id ("America/New_York") or an offset ("GMT-05:00", "UTC+1") as the device reports it; else UTC.
     */
    public static DateTimeZone lifesizeTimeZoneToIANA(String lifesizeTimeZone) {
        String timeZone = lifesizeTimeZone == null ? "" : lifesizeTimeZone.trim();
        try {
            return DateTimeZone.forID(timeZone.replaceFirst("^(GMT|UTC)(?=[+-])", ""));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Unknown Lifesize time zone '{}', using UTC", timeZone);
            return DateTimeZone.UTC;
        }
    }

    /**
     * A language tag ("de", "fr_FR") or a language name in English or in itself ("German", "Deutsch"); else English.
     */
    public static Locale languageToLocale(String lifesizeLanguage) {
        String language = lifesizeLanguage == null ? "" : lifesizeLanguage.trim();
        Locale tagged = Locale.forLanguageTag(language.replace('_', '-'));
        if (!tagged.getLanguage().isEmpty() && tagged.getLanguage().length() <= 3) {
            return tagged;
        }
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!locale.getLanguage().isEmpty() && (language.equalsIgnoreCase(locale.getDisplayLanguage(Locale.ENGLISH))
                    || language.equalsIgnoreCase(locale.getDisplayLanguage(locale)))) {
                return new Locale(locale.getLanguage());
            }
        }
        LOGGER.warn("Unknown Lifesize language '{}', using English", language);
        return Locale.ENGLISH;
    }
}
