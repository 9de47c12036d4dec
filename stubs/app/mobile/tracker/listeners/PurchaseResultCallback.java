// Stand-in for the tracker SDK's purchase callback (a tracking service, not rebuilt here).
package app.mobile.tracker.listeners;

public interface PurchaseResultCallback {
	void onPurchaseResult(int result);
}
