// Stand-in for the tracker SDK's set-up (a tracking service, not rebuilt here): it only logs.
package app.mobile.tracker.utils;

import android.content.Context;
import android.util.Log;

public class TrackerUtils {
	public static void init(Context context) {
		Log.i("tracker", "tracker initialized for " + context.getPackageName());
	}
}
