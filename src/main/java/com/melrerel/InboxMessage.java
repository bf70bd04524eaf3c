package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

/**
 * Shows one inbox message's page. Opened by the inbox (messageId, url) and by a push
 * notification (messageId, hasMessage, OPENED_FROM_NOTIFICATION), in which case the message may
 * not be stored yet and is loaded from the server first.
 */
@SuppressLint("SetJavaScriptEnabled") public class InboxMessage extends Activity
{
	RelativeLayout errorMessage;
	WebView webView;
	ProgressBar progressBar;
	private boolean mOpenedFromNotification = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater mInflater = getLayoutInflater();

		RelativeLayout layout = (RelativeLayout) mInflater.inflate(
				MelrerelManager.getResourceId("inbox_message"), null);
		webView = (WebView) layout.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
		progressBar = (ProgressBar) layout.findViewById(MelrerelManager.getResourceId("inbox_message_progress_bar"));
		errorMessage = (RelativeLayout) layout.findViewById(MelrerelManager.getResourceId("inbox_message_error_message"));
		setContentView(layout);

		// JavaScript is enabled so that message pages that use scripts work.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Utils.Debug("InboxMessage error, error code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any page error replaces the page with the error view, and the progress bar is
				// hidden.
				showErrorMessage();
			}
		});

		Intent intent = getIntent();
		// Kept for close, which hands it back to the inbox.
		mOpenedFromNotification = intent.getBooleanExtra("OPENED_FROM_NOTIFICATION", false);
		// A message-less notification has nothing to show: it opens the inbox.
		if (!intent.getBooleanExtra("hasMessage", false))
		{
			// close has already called finish; the return keeps a load from starting for a closing
			// activity.
			close(null);
			return;
		}
		// A missing messageId gives 0.
		new Load().execute(intent.getLongExtra("messageId", 0));
	}

	/**
	 * Finds the message, loading new messages from the server up to getMessageLoadTries() times,
	 * getMessageLoadWait() ms apart, while it is not stored; then marks it read.
	 */
	private class Load extends AsyncTask<Long, Void, Message>
	{
		@Override
		protected Message doInBackground(Long... params)
		{
			long messageId = params[0];
			Message message = null;
			try {
				message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
				// Skipped when the message is already stored. A try count of 0 or less leaves just
				// the first lookup.
				for (int i = 0; message == null && i < MelrerelManager.getMessageLoadTries(); i++)
				{
					// There is no wait before the first server load, so n tries sleep n - 1 times.
					if (i > 0)
						Thread.sleep(MelrerelManager.getMessageLoadWait());
					new Update().LoadDeviceMessages("Regular");
					message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
				}
				// Marked read only once; an already-read message is not written again.
				if (message != null && !message.isRead())
				{
					message.setRead(true);
					MelrerelManager.getHelper().getMessageDao().update(message);
				}
			} catch (SQLException e) {
				Utils.Debug("InboxMessage: failed to load message with ID " + messageId);
				Utils.DebugException(e);
			} catch (InterruptedException e) {
				Utils.DebugException(e);
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message message)
		{
			if (message == null)
				showErrorMessage();
			else
			{
				// The inbox passes the message's link along; a notification does not.
				String url = getIntent().getStringExtra("url");
				webView.loadUrl(url != null ? url : message.getLink());
			}
		}
	}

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
	 * Returns to the inbox, telling it whether the message came from a notification so its own
	 * back can open the app's default activity.
	 */
	public void close(View v)
	{
		Intent backIntent = new Intent(this, Inbox.class);
		// CLEAR_TOP returns to an inbox already in the task instead of stacking a new one on top.
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
		startActivity(backIntent);
		finish();
	}
}
