package com.weltetia.utils;

public  interface RedirectHistoryWebViewListener {

	public void onMarkAppDetails(String id, String referrer, String ClickID);
	public void onMarketUrlLoaded(String url);
	public void onMarketUrlWithoutReferrer(String url);
	public void onMarketUrlError(String url);
	
}
