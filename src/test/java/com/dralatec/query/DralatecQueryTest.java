/*
 * Robolectric tests of DralatecQuery's friends-state query, run against a local QueryServer whose
 * URL goes in the 'highway.url' system property. The test registers itself on the shared bus, and
 * its subscriber methods push every started, failed and finished event into one queue, which
 * next() drains in arrival order. The checks cover a normal answer, refused provider ids, a
 * missing server URL, an unreachable port and a 403 answer.
 */
package com.dralatec.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.query.events.QueryFriendsStatesFailedEvent;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.query.events.QueryFriendsStatesStartedEvent;
import com.dralatec.server.QueryServer;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DralatecQueryTest {
    /**
     * Filled from the bus's posting threads and read by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private QueryServer server;

    @Subscribe
    public void on(QueryFriendsStatesStartedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(QueryFriendsStatesFailedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(QueryFriendsStatesFinishedEvent event) {
        events.add(event);
    }

    @Before
    public void startServer() throws Exception {
        // The server treats u2 and u3 as playing users.
        server = new QueryServer(Set.of("u2", "u3"));
        System.setProperty("highway.url", server.url());
        // Unregistered in stopServer, so posts from later tests don't reach this instance.
        BusProvider.getInstance().register(this);
    }

    @After
    public void stopServer() {
        BusProvider.getInstance().unregister(this);
        System.clearProperty("highway.url");
        server.stop();
    }

    /**
     * Waits up to ten seconds for the next event and fails on timeout; cast throws if the event is
     * of another type, so the order is checked too.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        return type.cast(event);
    }

    @Test
    public void friendsStatesAreStartedThenFinishedWithTheServersAnswer() throws Exception {
        assertTrue(DralatecQuery.getInstance().queryFriendsStates(1, List.of("u1", "u2", "u3")));

        assertEquals(1, next(QueryFriendsStatesStartedEvent.class).getProviderId());
        QueryFriendsStatesFinishedEvent finished = next(QueryFriendsStatesFinishedEvent.class);
        assertEquals(1, finished.getProviderId());
        // The answer keeps the requested order; u1 is not in the server's set, so it is false.
        assertEquals(List.of("u1:false", "u2:true", "u3:true"), finished.getFriendsStates().stream()
                .map(friend -> friend.getId() + ":" + friend.isPlaying()).collect(Collectors.toList()));
    }

    @Test
    public void badProviderIsRefused() {
        assertFalse(DralatecQuery.getInstance().queryFriendsStates(-1, List.of("u1")));
        // Ids -1 and 3 fall outside the three supported providers, and a refusal posts nothing.
        assertFalse(DralatecQuery.getInstance().queryFriendsStates(3, List.of("u1")));
        assertTrue(events.isEmpty());
    }

    @Test
    public void queryIsDisabledWithoutAHighwayServer() {
        System.clearProperty("highway.url");
        assertFalse(new DralatecQuery().queryFriendsStates(0, List.of("u1")));
    }

    @Test
    public void unreachableServerGivesAFailedEvent() throws Exception {
        // Binding and then closing a socket yields a local port that is likely to refuse
        // connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("highway.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        DralatecQuery query = new DralatecQuery();
        assertTrue(query.queryFriendsStates(0, List.of("u1")));

        next(QueryFriendsStatesStartedEvent.class);
        assertEquals(0, next(QueryFriendsStatesFailedEvent.class).getProviderId());
        // A connection failure does not disable the query, so a second call is accepted again.
        assertTrue(query.queryFriendsStates(0, List.of("u1")));
        next(QueryFriendsStatesStartedEvent.class);
        next(QueryFriendsStatesFailedEvent.class);
    }

    @Test
    public void forbiddenAnswerShutsQueryDown() throws Exception {
        HttpServer forbidding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forbidding.createContext("/", exchange -> {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        forbidding.start();
        System.setProperty("highway.url", "http://127.0.0.1:" + forbidding.getAddress().getPort());
        DralatecQuery query = new DralatecQuery();
        try {
            assertTrue(query.queryFriendsStates(0, List.of("u1")));
            next(QueryFriendsStatesStartedEvent.class);
            next(QueryFriendsStatesFailedEvent.class);
            // A 403, unlike a connection failure, makes later calls return false.
            assertFalse(query.queryFriendsStates(0, List.of("u1")));
        } finally {
            forbidding.stop(0);
        }
    }
}
