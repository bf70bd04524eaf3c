package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.utils.Utils;

@SuppressLint("SetJavaScriptEnabled") public class Feedback extends Activity 
{
	RelativeLayout errorMessage;
	WebView webView;
	ProgressBar progressBar;
	/**
	 * Prefix that marks store links, which are opened outside the WebView and exempt from the
	 * error panel.
	 */
	protected static final String MARKET_URL = "market://";

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater mInflater =  getLayoutInflater();
			
			// Resource ids come from MelrerelManager.getResourceId, which may resolve either a
			// custom- or a default-prefixed resource of the host app.
			RelativeLayout feedbackLayout = (RelativeLayout) mInflater.inflate(
					MelrerelManager.getResourceId("feedback_layout"),null);
			webView = (WebView) feedbackLayout.findViewById(
					MelrerelManager.getResourceId("feedback_webview"));
			progressBar = (ProgressBar)  feedbackLayout.findViewById(
					MelrerelManager.getResourceId("feedback_progress_bar"));
			errorMessage = (RelativeLayout) feedbackLayout.findViewById(
					MelrerelManager.getResourceId("feedback_error_message"));
		
		if (webView != null) 
		{
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			Long appId = MelrerelManager.getAppId();
			String key = MelrerelManager.getDeviceID();

			// With appId 42 and device key "abc" the query is "?appID=42&key=abc"; appId is 0 if
			// the server configuration was never stored.
			webView.loadUrl(MelrerelManager.getFeedbackUrl()+"?appID=" + appId + "&key="+key);
			setContentView(feedbackLayout);

			webView.setWebViewClient(new WebViewClient() 
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{  
					// Returning true tells the WebView the URL was handled; other URLs are loaded
					// explicitly into the same view and false is returned.
					boolean res = false;  

					if (url.startsWith(MARKET_URL)) 
					{
						loadMarketUrl(url);
						res = true; 
					}
					else
					{
						view.loadUrl(url);
					}
					return res;
				} 

				private void loadMarketUrl(String url) 
				{
					try 
					{
						// If no activity can handle the link, the exception is only logged and the
						// feedback page stays open.
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					} 
					catch (Exception e) 
					{
						Utils.DebugException(e);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					// Hide progress bar (spinner)
					if(progressBar!=null)
						progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) 
				{
					// Errors for store links are skipped so that handing them off does not replace
					// the page with the error panel.
					if (!failingUrl.startsWith(MARKET_URL)) // Do not show error for market:// urls
					{
						Utils.Debug("Feedback error, error code:" +errorCode);
						super.onReceivedError(view, errorCode, description, failingUrl);
						showErrorMessage();
					}
				}

			});
		}
	}


	/**
	 * Hides the page and the spinner and shows the error layout in their place.
	 */
	private void showErrorMessage() 
	{
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);
	}
	
	@Override
	    public void onBackPressed() 
	    {
		 close(null);
	    }

	/**
	 * Takes a View so it can serve as a layout onClick handler; onBackPressed passes null.
	 * CLEAR_TOP brings an existing Inbox in the task forward and removes the activities above it.
	 */
	public void close(View v) {
		Intent backIntent = new Intent(this, Inbox.class);
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
		startActivity(backIntent);
		finish();
	}
}
