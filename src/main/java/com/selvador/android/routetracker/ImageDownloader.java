/*
 * Each download call starts its own AsyncTask, which keeps the target view. The task fetches and
 * decodes the image on a background thread, then sets the bitmap on the UI thread.
 */
package com.selvador.android.routetracker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image off the UI thread and shows it in an ImageView. A failed fetch leaves the view
 * unchanged.
 */
public class ImageDownloader {

	public void download(String url, ImageView imageView) {
		new BitmapDownloaderTask(imageView).execute(url);
	}

	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView imageView;

		public BitmapDownloaderTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Any exception, whether from a bad URL, the network or decoding, is printed and
			// turned into null, which onPostExecute skips. decodeStream also returns null for data
			// that is not an image.
			try {
				InputStream in = new URL(params[0]).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					// Closing in finally releases the stream even when decoding throws.
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
