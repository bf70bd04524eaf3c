package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.utils.Utils;

/**
 * Shows the more-apps web page for this app inside a WebView.
 */
@SuppressLint("SetJavaScriptEnabled") public class MoreApps extends Activity 
{
	RelativeLayout errorMessage;
	WebView webView;
	ProgressBar progressBar;
	protected static final String MARKET_URL = "market://";

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater mInflater =  getLayoutInflater();

		RelativeLayout moreAppsLayout = (RelativeLayout) mInflater.inflate(
				MelrerelManager.getResourceId("moreapps_layout"),null);
		webView = (WebView) moreAppsLayout.findViewById(
				MelrerelManager.getResourceId("moreapps_webview"));
		progressBar = (ProgressBar) moreAppsLayout.findViewById(
				MelrerelManager.getResourceId("moreapps_progress_bar"));
		errorMessage = (RelativeLayout) moreAppsLayout.findViewById(
				MelrerelManager.getResourceId("moreapps_error_message"));

		// If the lookup finds no WebView, nothing is loaded and no content view is set.
		if (webView != null) 
		{
			webView.getSettings().setJavaScriptEnabled(true);

			// The server lists the other apps of the publisher of this app id.
			webView.loadUrl(MelrerelManager.getMoreAppsUrl() + "?appID=" + MelrerelManager.getAppId());
			setContentView(moreAppsLayout);

			webView.setWebViewClient(new WebViewClient() 
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					// Returning true tells the WebView that the link was handled here.
					boolean res = false;
					// Store links open in the market app
					if (url.startsWith(MARKET_URL)) 
					{
						try 
						{
							// This fails when no app handles the market scheme; the exception is
							// logged and the link still counts as handled.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} 
						catch (Exception e) 
						{
							Utils.DebugException(e);
						}
						res = true;
					}
					else
					{
						// Any other link loads in the same WebView.
						view.loadUrl(url);
					}
					return res;
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					// Guards against a layout that has no progress bar.
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) 
				{
					// Errors for market links are ignored because those links were handed off.
					if (!failingUrl.startsWith(MARKET_URL))
					{
						Utils.Debug("MoreApps error, error code:" + errorCode);
						super.onReceivedError(view, errorCode, description, failingUrl);
						progressBar.setVisibility(View.GONE);
						webView.setVisibility(View.GONE);
						errorMessage.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() 
	{
		close(null);
	}

	/**
	 * Returns to Inbox, as Feedback does.
	 */
	public void close(View v) {
		Intent backIntent = new Intent(this, Inbox.class);
		// CLEAR_TOP brings an existing Inbox forward and finishes the activities above it.
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
		finish();
	}
}
