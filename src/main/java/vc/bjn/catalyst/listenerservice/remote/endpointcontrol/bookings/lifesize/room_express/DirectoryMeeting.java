/*
 * Represents one entry of a Lifesize Room/Express meetings directory. It holds a display name, the
 * name of the contact it dials and a fixed hierarchy, and renders them as directory command
 * arguments.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * An entry of the Lifesize Room/Express meetings directory: a list item (the name) that dials a local directory contact.
 */
public class DirectoryMeeting extends DirectoryContact {
    private final String name;
    private final String contactName;

    private final String hierarchy = "BlueJeans";

    /**
     * Null names become empty strings, so the rendered arguments never contain null.
     */
    public DirectoryMeeting(String name, String contactName) {
        this.name = Strings.nullToEmpty(name);
        this.contactName = Strings.nullToEmpty(contactName);
    }

    public String getName() {
        return name;
    }

    public String getContactName() {
        return contactName;
    }

    public String getHierarchy() {
        return hierarchy;
    }

    @Override
    @Deprecated
    protected List<String> getBatchModeColumnValues() {
        return Arrays.asList(getName(), getContactName(), getHierarchy());
    }

    @Override
    protected List<String> getTerseModeArguments() {
        // For example, name Sync and contact c1 give -H BlueJeans -m Sync -c c1.
        return Arrays.asList("-H", getHierarchy(), "-m", getName(), "-c", getContactName());
    }
}
