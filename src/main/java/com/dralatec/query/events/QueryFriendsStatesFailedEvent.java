package com.dralatec.query.events;

/** Posted when a query of friends' states could not get an answer from the server **/
public class QueryFriendsStatesFailedEvent {
    private final int providerId;
    private final String message;

    public QueryFriendsStatesFailedEvent(int providerId, String message) {
        this.providerId = providerId;
        this.message = message;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getMessage() {
        return message;
    }
}
