package com.talvoria.cordova.photoalbum;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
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
			String path = Environment.getExternalStorageDirectory().toString() ;
			int totalNum = args.getInt(0);
			// Sized by args[0]; if fewer images exist, the trailing entries stay null in the JSON
			// result.
			String[] thumbPath = new String[totalNum];
			int count = 0;
			ContentResolver mContentResolver = this.cordova.getActivity().getContentResolver();
			// Newest first (_id descending), so the first totalNum rows are the latest images.
			Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ 
					MediaStore.Images.Media._ID ,MediaStore.Images.Media.DATA}, "mime_type=? OR mime_type=?", 
					new String[]{"image/jpeg","image/png"}, "_id DESC"); 
			while (mCursor.moveToNext() && count < totalNum) { 
				long imageID = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
				String tmpPath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				thumbPath[count] = "file://" + tmpPath;
				count++;
			} 
			mCursor.close();
			JSONArray jsonPath = new JSONArray(thumbPath); 
			callbackContext.success(jsonPath);
			result = true;
		}
		// Any other action returns false, which Cordova reports as an invalid action.
		return result;
	}
}
