/*
 * Describes a locally stored directory contact for Lifesize Room endpoints. It renders the contact
 * either as batch-mode column values or as terse-mode command arguments. The name, video number
 * and hierarchy setters store null as an empty string. Bandwidth is kept as text, either a
 * positive number or "auto".
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

public class DirectoryLocalContact extends DirectoryContact {
    private String name;
    private String videoNumber;

    private String hierarchy = "BlueJeans";
    private String ipBandwidth = "auto";

    /**
     * The constructor goes through the final setters, so null inputs are normalised and a subclass
     * cannot override that step.
     */
    public DirectoryLocalContact(String name, String videoNumber) {
        this.setName(name);
        this.setVideoNumber(videoNumber);
    }

    public String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = Strings.nullToEmpty(name);
    }

    public String getVideoNumber() {
        return this.videoNumber;
    }

    public final void setVideoNumber(String videoNumber) {
        this.videoNumber = Strings.nullToEmpty(videoNumber);
    }

    public String getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(String hierarchy) {
        this.hierarchy = Strings.nullToEmpty(hierarchy);
    }

    public String getIpBandwidth() {
        return ipBandwidth;
    }

    /**
     * Example: 768 is stored as "768", while 0 or -1 is stored as "auto".
     */
    public void setIpBandwidth(int ipBandwidth) {
        if (ipBandwidth > 0) {
            this.ipBandwidth = String.valueOf(ipBandwidth);
        }
        else {
            // non-positive values fall back to automatic bandwidth
            this.ipBandwidth = "auto";
        }
    }

    /**
     * Column values of the contact in batch mode; the order of the columns matters.
     */
    @Override
    @Deprecated
    protected List<String> getBatchModeColumnValues() {
        // The list is fixed-size and always has eleven positions. Columns this contact does not
        // use are null, and ipMode is always "auto".
        return Arrays.asList(
                getName(),      // sysName
                null,           // sysLineRate
                getVideoNumber(), // videoNum
                null,           // audioNum
                null,           // authId
                null,           // authPwd
                null,           // authMode
                null,           // dsUrl
                getHierarchy(), // hierarchyName
                getIpBandwidth(), // ipBandwidth
                "auto"        // ipMode
        );
    }
    
    @Override
	protected List<String> getTerseModeArguments() {
		// Each option flag precedes its value and the name comes last. With name Room1, number
		// 1234 and default settings this gives -H BlueJeans -k auto -v 1234 Room1.
		return Arrays.asList("-H", getHierarchy(), "-k", getIpBandwidth(), "-v", getVideoNumber(), getName());
	}
}
