/*
 * Answers the Cordova action getImageFromAlbum by querying the device media store for JPEG and PNG
 * images, newest id first, and returning up to the requested number of file paths to the
 * JavaScript caller as a JSON array; any other action returns false.
 */
package com.talvoria.cordova.photoalbum;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhotoAlbum extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		boolean result = false;
		if("getImageFromAlbum".equals(action)){
			// args[0] caps the result count and sizes the array; with 3 requested and only 2
			// images on the device, the third slot stays null.
			int totalNum = args.getInt(0);
			String[] thumbPath = new String[totalNum];
			int count = 0;
			ContentResolver contentResolver = this.cordova.getActivity().getContentResolver();
			Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ 
					MediaStore.Images.Media._ID ,MediaStore.Images.Media.DATA}, "mime_type=? OR mime_type=?", 
					new String[]{"image/jpeg","image/png"}, "_id DESC"); 
			while (cursor.moveToNext() && count < totalNum) { 
				String tmpPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				thumbPath[count] = "file://" + tmpPath;
				count++;
			} 
			cursor.close();
			JSONArray jsonPath = new JSONArray(thumbPath); 
			callbackContext.success(jsonPath);
			result = true;
		}
		return result;
	}
}
