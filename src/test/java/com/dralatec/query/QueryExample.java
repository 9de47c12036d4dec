/*
 * Runnable example, written as a Robolectric test, that queries three friends against a local
 * QueryServer where alice and carol play, and prints each bus event. The latch releases the test
 * thread on the first finished or failed event.
 */
package com.dralatec.query;

import com.dralatec.BusProvider;
import com.dralatec.query.events.QueryFriendsStatesFailedEvent;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.query.events.QueryFriendsStatesStartedEvent;
import com.dralatec.server.QueryServer;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A game's use of Query against the server stand-in, printing the events it gets.
 * Run it with: mvn -B test -Dtest=QueryExample
 */
@RunWith(RobolectricTestRunner.class)
public class QueryExample {
    /**
     * Counted down by either end event, so one query ends the wait.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    @Subscribe
    public void on(QueryFriendsStatesStartedEvent event) {
        System.out.println("started for provider " + event.getProviderId());
    }

    @Subscribe
    public void on(QueryFriendsStatesFinishedEvent event) {
        for (FriendState friend : event.getFriendsStates())
            System.out.println("friend " + friend.getId() + (friend.isPlaying() ? " plays" : " does not play"));
        done.countDown();
    }

    @Subscribe
    public void on(QueryFriendsStatesFailedEvent event) {
        System.out.println("failed: " + event.getMessage());
        done.countDown();
    }

    @Test
    public void run() throws Exception {
        QueryServer server = new QueryServer(Set.of("alice", "carol"));
        System.setProperty("highway.url", server.url());
        BusProvider.getInstance().register(this);

        DralatecQuery.getInstance().queryFriendsStates(0, List.of("alice", "bob", "carol"));
        // The await result is ignored: after ten seconds without an answer, the example simply
        // cleans up.
        done.await(10, TimeUnit.SECONDS);

        // Unregistering before stopping keeps later runs from printing through this instance.
        BusProvider.getInstance().unregister(this);
        server.stop();
    }
}
