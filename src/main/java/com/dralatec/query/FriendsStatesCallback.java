package com.dralatec.query;

import com.dralatec.highway.e;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This callback is used in {@code FriendsStatesTask} to handle results from Highway
 * (that we use to communicate with Query's server)
 */
class FriendsStatesCallback implements e.a {
    /** A pointer to the task for which we created this callback **/
    final FriendsStatesTask task;

    /** This callback cannot be defined without the task it's pointing to **/
    FriendsStatesCallback(FriendsStatesTask task) {
        this.task = task;
    }

    /**
     * When client fails to connect to server, or when server returns an error, this method will be
     * called by Highway.
     *
     * @param message Type of error that occurred
     * @param response Server's response (might be null in case there was no response)
     */
    @Override
    public void a(String message, HttpResponse response) {
        task.query.shutDownIfForbidden(response);
        task.query.fireFailed(task.providerId, message);
    }

    /** Handles the server's successful response with the friends' states **/
    @Override
    public void a(JSONObject responseBody) {
        task.query.fireFinished(responseBody.optInt("providerId"), responseBody.optJSONArray("friendsStates"));
    }

    /** Fills the request with the provider's id and the friends' ids **/
    @Override
    public void b(JSONObject requestBody) throws JSONException {
        requestBody.put("providerId", task.providerId);
        requestBody.put("friendsIds", new JSONArray(task.friendsIds));
    }
}
