package com.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.org.myworldnews.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images off the UI thread, keeps them in memory by link, and shows them in an image view.
 */
public class ImageLoader {

	/**
	 * Static and unbounded: every loader shares it, and it lasts as long as the process. Only
	 * successfully decoded images are stored, so a stored value is never null.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * The context is not used.
	 */
	public ImageLoader(Context context) {
	}

	/**
	 * The image is shown only while the view's tag still holds the same link, since list rows are
	 * built again as the list scrolls. A missing image leaves the noimage placeholder. Images load in
	 * parallel, not queued behind the app's other tasks.
	 */
	public void displayImage(final String url, final ImageView imageView, LinearLayout layout, final ProgressBar progressBar) {
		if (cache.containsKey(url)) {
			show(url, imageView, cache.get(url), progressBar);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Connect and read are each limited to 10 s, so a stalled link ends in the
					// placeholder.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					InputStream in = connection.getInputStream();
					// decodeStream gives null for data that is not an image. That case also shows
					// the placeholder and is not cached, so a later request tries again.
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					bitmap = null;
				}
				if (bitmap != null) {
					cache.put(url, bitmap);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				show(url, imageView, bitmap, progressBar);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void show(String url, ImageView imageView, Bitmap bitmap, ProgressBar progressBar) {
		// The caller must set the view's tag to url before calling; otherwise the image is never
		// shown.
		if (url.equals(imageView.getTag())) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.noimage);
			}
		}
		// The progress bar is hidden even when the view has since moved on to another link.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
