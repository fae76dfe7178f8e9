/*
 * Pools Cisco IX calendar service clients by device URI, with every access under one lock.
 * Borrowing pops an idle client for that URI or builds a new stub that shares one SSL socket
 * factory and verifier. Returning looks up the client's URI by its identity and keeps at most two
 * idle clients per URI.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.helios.remote.security.SelectiveTrusterVerifier;
import vc.bjn.helios.spring.config.HttpClientConfig;

/**
 * Keeps Cisco IX calendar service clients per device URI. A borrowed client is given back without its URI, so the pool
 * remembers where each one came from. Like the other endpoint clients, they accept the devices' self-signed certificates.
 */
@Component
@Profile("default")
public class CiscoIxCalendarServiceClientPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(CiscoIxCalendarServiceClientPool.class);
    /**
     * Once this many clients are idle for a URI, further returned clients for it are simply not
     * kept.
     */
    private static final int MAX_IDLE_PER_URI = 2;

    private final SelectiveTrusterVerifier trusterVerifier = new SelectiveTrusterVerifier().configureVerifyUnspecifiedHosts(false);
    private final SSLSocketFactory sslSocketFactory = HttpClientConfig.createSslContext(trusterVerifier).getSocketFactory();
    private final Map<URI, Deque<CalendarService>> idleClients = new HashMap<>();
    /**
     * Keyed by identity, so a client is matched by reference whatever its equals does. An entry
     * exists only while its client is borrowed.
     */
    private final Map<CalendarService, URI> borrowedClients = new IdentityHashMap<>();

    public synchronized CalendarService borrowObject(URI uri) {
        Deque<CalendarService> idle = idleClients.get(uri);
        // A missing deque and an empty one both lead to a new stub. Idle clients are handed out
        // last in, first out.
        CalendarService client = idle == null || idle.isEmpty() ? new CalendarServiceStub(uri, sslSocketFactory, trusterVerifier) : idle.pop();
        borrowedClients.put(client, uri);
        return client;
    }

    public synchronized void returnObject(CalendarService client) {
        URI uri = borrowedClients.remove(client);
        if (uri == null) {
            LOGGER.warn("A Cisco IX calendar service client that was not borrowed was returned");
            return;
        }
        Deque<CalendarService> idle = idleClients.computeIfAbsent(uri, key -> new ArrayDeque<>());
        if (idle.size() < MAX_IDLE_PER_URI) {
            idle.push(client);
        }
    }
}
