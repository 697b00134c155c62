/*
 * Turns three kinds of source into Bitmaps: a URI read through a ContentResolver and sampled down
 * to a target size, a plain download, and an avatar download that refreshes a cache file and then
 * decodes that file through the URI path. Every method logs and returns null rather than throwing
 * on I/O failure.
 */
package com.talvoria.cordova.picture;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads the picture viewer's bitmaps from files, content providers and the network. */
public class NGImageUtil {
	private static final String TAG = NGImageUtil.class.getSimpleName();

	/** A file:// or content:// picture, sampled down to fit width x height; null when it can't be read. */
	public static Bitmap getImageFromUri(Uri uri, ContentResolver resolver, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into outWidth and outHeight, and it uses up
			// the stream, so a second stream is opened for the pixels.
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			options.inSampleSize = 1;
			// Doubles the power-of-two sample while halving again would still reach the target in
			// either dimension; e.g. 4000x3000 for 1000x1000 goes 1, 2, 4 and stops, which decodes
			// about 1000x750.
			while (options.outWidth / (options.inSampleSize * 2) >= width
					|| options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Can't read " + uri + ": " + e);
			return null;
		}
	}

	/** A picture downloaded from url and decoded; null on failure. */
	public static Bitmap getImageFromURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status but 200 gives null without reading the body, and the finally block
				// still disconnects.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "Can't download " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Asks url (which carries the md5 of the cached copy) for the avatar, keeps a returned picture
	 * in cacheFile and decodes the cached copy; null when there is none.
	 */
	public static Bitmap getAvatarImage(String url, File cacheFile, ContentResolver resolver, int width, int height) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Only a 200 response rewrites cacheFile; any other status, or a failed download,
				// leaves the earlier copy to be decoded below.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(cacheFile);
					try {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
						in.close();
					}
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "Can't download " + url + ": " + e);
		}
		// Decoding goes through getImageFromUri on the file URI, so the avatar is sampled to width
		// x height like any local picture.
		return cacheFile.exists() ? getImageFromUri(Uri.fromFile(cacheFile), resolver, width, height) : null;
	}
}
