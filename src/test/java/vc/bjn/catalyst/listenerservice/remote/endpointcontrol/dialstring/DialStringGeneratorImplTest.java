package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.data.entity.DialStyle;

public class DialStringGeneratorImplTest {

    private final DialStringGeneratorImpl generator = new DialStringGeneratorImpl();
    private final DialStyle style = BuiltInDialStyles.DEFAULT.dialStyle;

    @Test
    public void passcodePicksTheFormatAndNoMeetingIdGivesNothing() {
        // With a passcode the format is {meetingid}.{passcode}@{host}. Without one it is
        // {meetingid}@{host}.
        assertEquals("4455.1234@meet.example", generator.getDialString("meet.example", "4455", "1234", style, AddressStyle.HOSTNAME));
        assertEquals("4455@meet.example", generator.getDialString("meet.example", "4455", null, style, AddressStyle.HOSTNAME));
        // A blank meeting id counts as missing, and no dial string is made even with a passcode.
        assertNull(generator.getDialString("meet.example", " ", "1234", style, AddressStyle.HOSTNAME));
    }

    @Test
    public void ipStyleResolvesTheBridgeOrFallsBack() {
        // IP style replaces the host with its resolved address.
        assertEquals("4455@127.0.0.1", generator.getDialString("localhost", "4455", null, style, AddressStyle.IP));
        // .example never resolves; the built-in address of the bridge is used
        assertEquals("4455@203.0.113.2", generator.getDialString("sip.bridge.example", "4455", null, style, AddressStyle.IP));
        // A host that neither resolves nor has a built-in address is kept as a name.
        assertEquals("4455@nowhere.example", generator.getDialString("nowhere.example", "4455", null, style, AddressStyle.IP));
    }
}
