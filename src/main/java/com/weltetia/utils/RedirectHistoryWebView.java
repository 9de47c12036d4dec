package com.weltetia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class RedirectHistoryWebView extends WebView {

	private static final String TAG = "OfferWallWebView";

	private RedirectHistoryWebViewListener mRedirectHistoryWebViewListener;
	private int mRedirectedCount = 0;
	private Context context;
	private String ClickID;
	private AddWallWebClient webClient; 

	public RedirectHistoryWebView(Context context) {
		super(context);
		init(context);

	}

	public RedirectHistoryWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RedirectHistoryWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	
	public void init(Context context) {
		this.context = context;
		webClient = new AddWallWebClient();
		setWebViewClient(webClient);
		WebSettings settings = getSettings();

		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		setVisibility(View.GONE);

		mRedirectHistoryWebViewListener = (RedirectHistoryWebViewListener) context;

	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		ClickID = "";
		super.loadUrl(url, additionalHttpHeaders);
	}

	public void StopWebViewLoading() {
		// Stop loading, clear the history and cancel the redirection timer.
		try {
			stopLoading();
			clearHistory();
			webClient.StopTimer();

		}
		catch (Exception ex) {

		}

	}
	
	private class AddWallWebClient extends WebViewClient {
		private CountDownTimer redirectionWait;

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			if (redirectionWait == null) {


			redirectionWait = new CountDownTimer(20000, 5000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {

					mRedirectHistoryWebViewListener.onMarketUrlError(url);
				}
			}.start();

			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
		}
		
		
		
		public void StopTimer() {
			if (redirectionWait != null) {
				try {
				redirectionWait.cancel();
				redirectionWait = null;
				}
				catch (Exception ex) {}
			}
			mRedirectedCount = 0;
		
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			mRedirectedCount++;

			Log.i("mRedirectCounter:", " " + mRedirectedCount);
			
			CheckForClickId(url);

			if (checkPlaystore(url)) {

				StopTimer();
				view.stopLoading();
				view.clearHistory();
								
				
				String marketUrl = url;


				if ((marketUrl.startsWith("http:") || marketUrl.startsWith("https:")) && marketUrl.contains("apps/")) {
					String appDetail = marketUrl.split("apps/")[1];
					marketUrl = "market://" + appDetail;
				}

				if (marketUrl.contains("referrer")) {
					try {

						Uri myUrlInfo = Uri.parse(marketUrl);
						String id = myUrlInfo.getQueryParameter("id");
						String referrer = myUrlInfo.getQueryParameter("referrer");
						
						mRedirectHistoryWebViewListener.onMarkAppDetails(
								id, referrer, ClickID);

						ClickID = "";

					} catch (Exception e) {
						e.printStackTrace();
					}
					

					mRedirectHistoryWebViewListener.onMarketUrlLoaded(marketUrl);

				} else {
					mRedirectHistoryWebViewListener.onMarketUrlWithoutReferrer(marketUrl);
				}

			}

			return false;

		}

		
		public void CheckForClickId(String url) {
			if (ClickID == null || ClickID.length() <= 0) {
			
				try {
					
				if (url.contains("clickid")) 
				{
					Uri myUrlInfo = Uri.parse(url);
					ClickID = myUrlInfo.getQueryParameter("clickid");
				}
				}
				catch (Exception ex) {}
			}
		}
		
		
		public boolean checkPlaystore(String url) {
			return (url.startsWith("http://play.google.com/store")
					|| url.startsWith("https://play.google.com/store") 
				   || url.startsWith("market://"));
		}
	}

}
