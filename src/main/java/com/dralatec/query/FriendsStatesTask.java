package com.dralatec.query;

import com.dralatec.highway.e;

import java.util.List;

/**
 * Background task that asks Query's server, through Highway, for the states of the given friends.
 * The results reach {@code query} through {@code FriendsStatesCallback}.
 */
class FriendsStatesTask implements Runnable {
    final DralatecQuery query;
    final int providerId;
    final List<String> friendsIds;

    FriendsStatesTask(DralatecQuery query, int providerId, List<String> friendsIds) {
        this.query = query;
        this.providerId = providerId;
        this.friendsIds = friendsIds;
    }

    @Override
    public void run() {
        e.a("/query/friendsStates", new FriendsStatesCallback(this));
    }
}
