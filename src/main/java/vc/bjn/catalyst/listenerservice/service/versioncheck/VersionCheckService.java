package vc.bjn.catalyst.listenerservice.service.versioncheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

/**
 * Compares this build's version with the latest one Relay announces (GET listenerservices/version).
 */
@Service
@Profile(Profiles.VERSIONCHECK)
public class VersionCheckService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionCheckService.class);

    @Autowired
    private StormClient stormClient;

    /**
     * @return -1 if this build is older than the latest, 0 if the same, 1 if newer.
     * @throws ListenerServiceException.VersionCheckException if either version is unknown or Relay can't be asked.
     */
    public int compareSelfToLatestVersion() throws ListenerServiceException.VersionCheckException {
        String own = BuildVersion.get().getVersion();
        if (own == null) {
            throw new ListenerServiceException.VersionCheckException("the version of this build is unknown");
        }
        String latest;
        try {
            latest = stormClient.listenerservices().version();
        } catch (GeneratedStormClientException e) {
            throw new ListenerServiceException.VersionCheckException("unable to get the latest version from Relay: " + e.getMessage(), e);
        }
        if (latest == null) {
            throw new ListenerServiceException.VersionCheckException("Relay did not say which version is the latest");
        }
        LOGGER.debug("Own version {}, latest {}", own, latest);
        return compare(own, latest);
    }

    /**
     * Compares dotted versions number by number; a qualifier after the numbers ("-SNAPSHOT") is ignored.
     */
    static int compare(String a, String b) {
        String[] x = a.replaceFirst("[^0-9.].*$", "").split("\\.");
        String[] y = b.replaceFirst("[^0-9.].*$", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
    }
}
