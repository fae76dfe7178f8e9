/*
 * Builds the dial string an endpoint uses to join a meeting by picking one of a dial style's two
 * templates and filling in the meeting ID, passcode and bridge address. Unless a hostname is
 * wanted, the bridge address is first resolved to an IP. When DNS fails, a fixed table of known
 * bridge hosts supplies the address, and failing that the hostname is used as is.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;

@Component
@Profile("default")
public class DialStringGeneratorImpl implements DialStringGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DialStringGeneratorImpl.class);

    /**
     * Built once when the class loads and shared by all calls; it is read only after a failed DNS
     * lookup, so a listed host still resolves normally when DNS works.
     */
    private static final Map<String, InetAddress> FALLBACK_BRIDGE_IP_ADDRESSES = generateFallbackIpAddressMap();

    @Override
    public String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle, AddressStyle addressStyle) {
        // A null, empty or whitespace-only meeting ID yields null at once, with no DNS lookup and
        // nothing logged.
        if (!StringUtils.hasText(meetingId)) {
            return null;
        }
        // Any style other than HOSTNAME, including a null style, gets the IP form, so the
        // template's host slot receives a resolved address.
        if (!AddressStyle.HOSTNAME.equals(addressStyle)) {
            bridgeAddress = resolveAddressToIP(bridgeAddress);
        }
        // Only null means no passcode: an empty passcode string still selects the with-passcode
        // template.
        String dialStringPattern = getDialStringPattern(dialStyle, passcode != null);
        String dialString = replaceTemplateVariables(dialStringPattern, meetingId, passcode, bridgeAddress);
        LOGGER.info("Dial string to be used for bridge {} with meetingId {} and dialStyle {} is {}", bridgeAddress, meetingId, dialStyle.getName(), dialString);
        return dialString;
    }

    private String resolveAddressToIP(String bridgeAddress) {
        try {
            // An IP literal comes back unchanged without a lookup; a hostname is resolved and its
            // address returned in text form.
            return InetAddress.getByName(bridgeAddress).getHostAddress();
        } catch (UnknownHostException e) {
            String fallback;
            InetAddress fallbackAddress = FALLBACK_BRIDGE_IP_ADDRESSES.get(bridgeAddress);
            if (fallbackAddress != null) {
                fallback = fallbackAddress.getHostAddress();
                LOGGER.warn("Failed to resolve bridge address {} while generating dial string, falling back to {}. Check the DNS settings and resolver on your Listener Service's host.",
                        bridgeAddress,
                        fallback);
            } else {
                // With no table entry the unresolved hostname is returned, so the dial string
                // carries a hostname even though an IP was asked for.
                fallback = bridgeAddress;
                LOGGER.error("Failed to resolve bridge address {} while generating dial string, and no fallback IP addresses were found, so returning {} despite the " +
                        "Endpoint being configured to use an IP address. Check the DNS settings and resolver on your Listener Service's host.", bridgeAddress, fallback);
            }
            return fallback;
        }
    }

    private String getDialStringPattern(DialStyle dialStyle, boolean meetingHasPasscode) {
        return meetingHasPasscode
                ? dialStyle.getFormatWithPasscode()
                : dialStyle.getFormatWithoutPasscode();
    }

    private String replaceTemplateVariables(String pattern, String meetingId, String passcode, String bridgeAddress) {
        return pattern
                .replaceAll("\\{meetingid\\}", meetingId)
                .replaceAll("\\{passcode\\}", passcode)
                .replaceAll("\\{host\\}", bridgeAddress);
    }

    // Known bridge hosts, used when DNS resolution fails
    private static Map<String, InetAddress> generateFallbackIpAddressMap() {
        // Keys must be unique or the build fails while the class loads; values may repeat, as the
        // two teams hosts share one address.
        return ImmutableMap.<String, InetAddress>builder()
                .put("bridge.example", InetAddresses.forString("203.0.113.1"))
                .put("sip.bridge.example", InetAddresses.forString("203.0.113.2"))
                .put("a.bridge.example", InetAddresses.forString("203.0.113.3"))
                .put("bl1.q1.bridge-dev.example", InetAddresses.forString("203.0.113.4"))
                .put("teams.bridge.example", InetAddresses.forString("203.0.113.5"))
                .put("teams-stage.bridge.example", InetAddresses.forString("203.0.113.5"))
                .build();
    }

}
