/*
 * Carries, on the shared bus, the queried provider id together with the friend states the server
 * answered; both are set once in the constructor.
 */
package com.dralatec.query.events;

import com.dralatec.query.FriendState;

import java.util.List;

/** Posted with the friends' states that the server answered **/
public class QueryFriendsStatesFinishedEvent {
    private final int providerId;
    private final List<FriendState> friendsStates;

    public QueryFriendsStatesFinishedEvent(int providerId, List<FriendState> friendsStates) {
        this.providerId = providerId;
        this.friendsStates = friendsStates;
    }

    public int getProviderId() {
        return providerId;
    }

    /**
     * Hands back the constructor's list itself.
     */
    public List<FriendState> getFriendsStates() {
        return friendsStates;
    }
}
