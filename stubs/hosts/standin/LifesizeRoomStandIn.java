/*
 * Stand-in for a Lifesize Room/Express/Team codec (control protocol LIFESIZE_SSH): its Automation CLI over SSH, one exec
 * channel per command, each reply ending with "ok,00" or "error,NN <text>". Keeps the call, microphone mute, locale,
 * local directory and meetings directory in memory and answers from them.
 * Start: java -cp <test classpath> standin.LifesizeRoomStandIn <port> <user> <password>
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;

public class LifesizeRoomStandIn {

    /** The call: number, protocol, speed; null when idle. */
    public volatile String[] call;
    public volatile boolean muted;
    public volatile String maxSpeed = "1472";
    public volatile String timeZone = "America/New_York";
    public volatile String language = "English";
    public volatile boolean meetingsDirAccess;
    /** Local directory: name -> hierarchy, number, bandwidth. */
    public final Map<String, String[]> contacts = new LinkedHashMap<>();
    /** Meetings directory: name -> hierarchy, contact name. */
    public final Map<String, String[]> meetings = new LinkedHashMap<>();

    private SshServer sshd;

    public static void main(String[] args) throws Exception {
        new LifesizeRoomStandIn().start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Lifesize Room stand-in on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public LifesizeRoomStandIn start(int port, String user, String password) throws IOException {
        sshd = SshStandIns.server(port, user, password);
        sshd.setCommandFactory((channel, commandLine) -> SshStandIns.exec(commandLine, this::execute));
        sshd.start();
        return this;
    }

    public void stop() throws IOException {
        sshd.stop(true);
    }

    synchronized String execute(String commandLine) {
        List<String> words = SshStandIns.split(commandLine);
        String command = String.join(" ", words.subList(0, Math.min(3, words.size())));
        Map<String, String> flags = new HashMap<>();
        List<String> values = new ArrayList<>();
        for (int i = Math.min(3, words.size()); i < words.size(); i++) {
            String word = words.get(i);
            if (word.matches("-[daV]")) {
                flags.put(word, "");
            } else if (word.matches("-[A-Za-z]") && i + 1 < words.size()) {
                flags.put(word, words.get(++i));
            } else if (!word.isEmpty()) {
                values.add(word);
            }
        }
        String value = values.isEmpty() ? null : values.get(0);
        String hierarchy = flags.getOrDefault("-H", "");
        switch (command) {
            case "get call max-speed":
                return ok(maxSpeed + "," + maxSpeed);
            case "control wakeup":
                return ok(null);
            case "control call dial":
                if (value == null) {
                    return "error,02 missing number\n";
                }
                call = new String[] {value, flags.getOrDefault("-p", "auto"), flags.getOrDefault("-b", maxSpeed)};
                return ok(null);
            case "control call hangup":
                call = null;
                return ok(null);
            case "status call active":
                String[] current = call;
                return ok(current == null ? null : "1,Connected," + String.join(",", current));
            case "get audio mute":
                return ok(muted ? "on" : "off");
            case "set audio mute":
                if (!"on".equals(value) && !"off".equals(value)) {
                    return "error,02 expected on or off\n";
                }
                muted = "on".equals(value);
                return ok(null);
            case "get locale timezone":
                return ok(timeZone);
            case "get locale language":
                return ok(language);
            case "get directory local":
                return ok(table("Number", contacts, hierarchy));
            case "get directory meeting":
                return ok(table("Contact", meetings, hierarchy));
            case "set directory local":
                if (value == null) {
                    return "error,02 missing name\n";
                }
                if (flags.containsKey("-d")) {
                    return contacts.remove(value) == null ? "error,03 no such entry\n" : ok(null);
                }
                contacts.put(value, new String[] {hierarchy, flags.getOrDefault("-v", ""), flags.getOrDefault("-k", "auto")});
                return ok(null);
            case "set directory contact":
                return flags.containsKey("-d") && value != null && contacts.remove(value) != null ? ok(null) : "error,03 no such entry\n";
            case "set directory meeting":
                String name = flags.get("-m");
                if (name == null) {
                    return "error,02 missing -m\n";
                }
                if (flags.containsKey("-d")) {
                    return meetings.remove(name) == null ? "error,03 no such entry\n" : ok(null);
                }
                if (!contacts.containsKey(flags.get("-c"))) {
                    return "error,03 no such contact\n";
                }
                meetings.put(name, new String[] {hierarchy, flags.get("-c")});
                return ok(null);
            case "set system meetings-dir-access":
                meetingsDirAccess = "enabled".equals(value);
                return ok(null);
            case "get system meetings-dir-access":
                return ok(meetingsDirAccess ? "enabled" : "disabled");
            default:
                return "error,01 unknown command\n";
        }
    }

    private static String ok(String body) {
        return (body == null ? "" : body + "\n") + "ok,00\n";
    }

    /** A listing: a header whose first column is as wide as the names plus two spaces, the rows, a count line. */
    private static String table(String secondColumn, Map<String, String[]> entries, String hierarchy) {
        int width = 2 + entries.keySet().stream().mapToInt(String::length).reduce(4, Math::max);
        String format = "%-" + width + "s%s\n";
        StringBuilder table = new StringBuilder(String.format(format, "Name", secondColumn));
        int count = 0;
        for (Map.Entry<String, String[]> entry : entries.entrySet()) {
            if (hierarchy.isEmpty() || hierarchy.equals(entry.getValue()[0])) {
                table.append(String.format(format, entry.getKey(), entry.getValue()[1]));
                count++;
            }
        }
        return table.append(count).append(" entries").toString();
    }
}
