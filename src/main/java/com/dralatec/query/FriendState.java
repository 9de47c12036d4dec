package com.dralatec.query;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One friend as Query's server sends it: the user's id and whether that user already plays the game.
 */
public class FriendState {
    private final String id;
    private final boolean playing;

    /** @throws JSONException when the server's entry has no id **/
    public FriendState(JSONObject jsonUser) throws JSONException {
        id = jsonUser.getString("id");
        playing = jsonUser.optBoolean("playing");
    }

    public String getId() {
        return id;
    }

    public boolean isPlaying() {
        return playing;
    }
}
