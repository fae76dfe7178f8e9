package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * An entry of a Lifesize Room/Express directory, written with the Automation CLI's {@code set directory <kind> <args>}.
 */
public abstract class DirectoryContact {

    /**
     * A flag is exactly a dash and one letter, such as "-H". Values like "-10" or "--x" get
     * quoted.
     */
    private static final Pattern FLAG_PATTERN = Pattern.compile("-[A-Za-z]");

    /**
     * Arguments of the entry in terse mode: flags and their values, then positional values.
     */
    protected abstract List<String> getTerseModeArguments();

    /**
     * Column values of the entry in batch mode; the order of the columns matters.
     */
    @Deprecated
    protected abstract List<String> getBatchModeColumnValues();

    /**
     * The terse mode arguments as one command line part: flags as they are, every value in double quotes
     * (names contain spaces) and on one line, e.g. {@code -H "BlueJeans" -k "auto" -v "111@bridge" "Weekly sync"}.
     */
    public String toTerseMode() {
        return getTerseModeArguments().stream()
                .map(argument -> FLAG_PATTERN.matcher(argument).matches() ? argument : quote(argument))
                .collect(Collectors.joining(" "));
    }

    public static String quote(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added for each quote. Each run of CR/LF becomes one space, so a"b becomes
        // "a\"b".
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\r\n]+", " ") + '"';
    }
}
