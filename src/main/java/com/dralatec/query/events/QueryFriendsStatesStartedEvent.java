package com.dralatec.query.events;

/** Posted when a query of friends' states has started **/
public class QueryFriendsStatesStartedEvent {
    private final int providerId;

    public QueryFriendsStatesStartedEvent(int providerId) {
        this.providerId = providerId;
    }

    public int getProviderId() {
        return providerId;
    }
}
