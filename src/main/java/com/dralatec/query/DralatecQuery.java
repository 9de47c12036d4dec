package com.dralatec.query;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.e;
import com.dralatec.query.events.QueryFriendsStatesFailedEvent;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.query.events.QueryFriendsStatesStartedEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DRALATEC Query is functionality library that will retrieve information
 * of whether or not your user's friends are already playing your game.
 *
 * This class handles the creation of the API and makes it ready to be used.
 */
public class DralatecQuery {


    /** Constructor & Initializer **/

    /**
     * Checks the dependencies of this library and disables it when any of them is missing.
     */
    public DralatecQuery() {
        DralatecUtils.LogDebug(TAG, "Dralatec Query is initializing...");
        if (!checkDependencies()) {
            shutDown();
        }
    }

    /**
     * Fires an event {@code QueryFriendsStatesStartedEvent}
     *
     * @param providerId The provider's id of friends for which states have been requested
     */
    private void fireStarted(int providerId) {
        DralatecUtils.LogDebug(TAG, "Query friends states started for " + providerId);

        BusProvider.getInstance().post(new QueryFriendsStatesStartedEvent(providerId));
    }

    /**
     * Fires an event {@code QueryFriendsStatesFailedEvent}
     *
     * @param providerId The provider's id of friends for which states have been requested
     * @param message Error message
     */
    void fireFailed(int providerId, String message) {
        DralatecUtils.LogDebug(TAG, "Query friends states failed for " + providerId + ": " + message);

        BusProvider.getInstance().post(new QueryFriendsStatesFailedEvent(providerId, message));
    }

    /**
     * Fires an event {@code QueryFriendsStatesFinishedEvent}
     *
     * @param providerId The provider's id of friends for which the states of
     *                   have been requested
     * @param friendsStates A list of friends with their states
     */
    void fireFinished(int providerId, JSONArray friendsStates) {
        DralatecUtils.LogDebug(TAG, "Query friends states finished for " + providerId);

        List<FriendState> list = new ArrayList<FriendState>();

        if (friendsStates != null) {
            for (int i = 0; i < friendsStates.length(); i++) {
                try {
                    JSONObject jsonUser = friendsStates.getJSONObject(i);
                    list.add(new FriendState(jsonUser));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Unable to parse user from the server: "+e.getLocalizedMessage());
                }
            }
        }

        BusProvider.getInstance().post(new QueryFriendsStatesFinishedEvent(providerId, list));
    }

    /**
     * This method checks if this lib was disabled.
     * When this library is disabled, then it's not allowed to run any queries
     *
     * @return TRUE if query can be sent to server, or FALSE if it's disabled
     */
    private synchronized boolean canStart() {
        if (disabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since query is disabled");
            return false;
        }

        return true;
    }

    /**
     * This method will be called for any server's responses.
     * In case this response contains status code that forbidden this application
     * to use Query, then it will trigger shut down of the library.
     *
     * @param response Server's response (including status code)
     * @return True if Query library was just shut down
     */
    boolean shutDownIfForbidden(HttpResponse response) {
        int statusCode = (response!=null) ? response.getStatusLine().getStatusCode()
                                          : -1;

        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed use Query, shutting down Query!");
            shutDown();
            return true;
        }

        return false;
    }

    /**
     * Marks this library as disabled.
     */
    private synchronized void shutDown() {
        DralatecUtils.LogDebug(TAG, "Shutting Query down!");
        disabled = true;
    }

    /**
     * Checks the dependencies of this library ({@link com.dralatec.highway.e}).
     * In case any of those is missing, then this method will return FALSE.
     *
     * Initializes {@link com.dralatec.query.ProviderValidator}
     *
     * @return TRUE if all dependencies are alright, OR FALSE otherwise.
     */
    private boolean checkDependencies() {
        DralatecUtils.LogDebug(TAG, "Checking Query dependencies...");
        if (e.b()) {
            DralatecUtils.LogDebug(TAG, "All dependencies have been located, Query will be initialized");
            providerValidator = new ProviderValidator();
            return true;
        }

        DralatecUtils.LogError(TAG, "Unable to find all dependencies for Query, Query will be disabled!");
        return false;
    }


    /**
     * Return the singleton instance of this class.
     *
     * @return the singleton instance of @{code DralatecQuery}.
     */
    static public DralatecQuery getInstance() {
        synchronized (DralatecQuery.class) {
            if (instance == null) {
                instance = new DralatecQuery();
            }
        }

        return instance;
    }


    /**
     * Starts a background task that fetches the states of users
     * who belong to {@code provider} and whose id is in {@code friendsIds} array list.
     * The operation's results are posted as events on {@code BusProvider}.
     *
     * @param providerId Provider of the given {@code friendsIds}
     * @param friendsIds List of user identities, all of them belong to the given {@code provider}.
     * @return TRUE if method succeeded to create a task for fetching those friends states, FALSE otherwise.
     */
    public synchronized boolean queryFriendsStates(int providerId, List<String> friendsIds) {
        if (!canStart())
            return false;

        if (!providerValidator.isValid(providerId)) {
            DralatecUtils.LogError(TAG, "Unable to start fetch friends' state query, since provider: "+providerId+" is not valid");
            return false;
        }

        fireStarted(providerId);

        Thread task = new Thread(new FriendsStatesTask(this, providerId, friendsIds));
        task.start();

        return true;
    }


    /**
     * PRIVATE MEMBERS AND FIELDS
     */
    private static final String TAG = "DRALATEC DralatecQuery";

    /** Instance **/
    private static DralatecQuery instance = null;

    /** Status of this lib, shut downs when needed (due to permissions and etc) **/
    private boolean disabled = false;

    /** Validates providers in case of a bad provider **/
    private ProviderValidator providerValidator = null;
}
