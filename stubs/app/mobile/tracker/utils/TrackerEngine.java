// Stand-in for the tracker SDK's engine (a tracking service, not rebuilt here). It verifies no
// purchase: every purchase is answered PURCHASE_NOT_VERIFIED (0), as unpaid. Events are only logged.
package app.mobile.tracker.utils;

import android.content.Context;
import android.util.Log;

import app.mobile.tracker.listeners.PurchaseResultCallback;

public class TrackerEngine {
	public static final int PURCHASE_NOT_VERIFIED = 0;

	private static TrackerEngine instance;

	public static synchronized TrackerEngine getInstance(Context context) {
		if (instance == null)
			instance = new TrackerEngine();
		return instance;
	}

	public void sendPurchaseRequest(PurchaseResultCallback callback, String receipt, String signature) {
		Log.i("tracker", "purchase not verified: " + receipt);
		callback.onPurchaseResult(PURCHASE_NOT_VERIFIED);
	}

	public void sendFirstLevelCompleted() {
		Log.i("tracker", "first level completed");
	}
}
