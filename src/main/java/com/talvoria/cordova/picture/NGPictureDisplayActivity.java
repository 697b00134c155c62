/*
 * Shows images passed in by intent full screen and swipeable, with a long-press sheet to forward
 * or save the current one. onCreate reads the paths, the thumbnail paths and params (params[0] a
 * mode string, params[1] the start page), then init inflates one layout per path and hands them to
 * NGPagerAdapter. Each time the pager instantiates a page, an NGImageLoadAsyncTask decodes its
 * image from a URL, a file or a content URI, caching downloads on storage, and swaps it in for the
 * thumbnail and progress bar. viewList, bitmapList and isLoadList are parallel lists indexed by
 * page, and currentPage, kept current by the page listener, picks the image that save and forward
 * act on.
 */
package com.talvoria.cordova.picture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.cordova.qrcode.NGFakeR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class NGPictureDisplayActivity extends Activity {
	/**
	 * Result code sent back with the forward intent, distinct from the RESULT_OK that a tap
	 * returns.
	 */
	private static final int RESULT_CODE_FORWARD = 195543258;
	/**
	 * Looks up layout, id and drawable resource ids by type and name; created in onCreate before
	 * init uses it.
	 */
	private static NGFakeR fakeR;
	
	private int currentPage = 0;
	/**
	 * Replaced by the real display size in onCreate and passed to NGImageUtil as the decode
	 * bounds.
	 */
	private int screenWidth = 720;
	private int screenHeight = 1280;
	private String[] paths;			//原图路径
	private String[] thumbPaths;	//小图路径
	private String[] params;		//其他参数
	private TextView textView;
	private NGViewPager viewPager;
	/**
	 * Filled in init with one entry per path, so index i in all three lists refers to page i; a
	 * bitmap slot is null until its page has loaded and again after the pager destroys that page.
	 */
	private ArrayList<RelativeLayout> viewList = new ArrayList<RelativeLayout>();
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	private ArrayList<Boolean> isLoadList = new ArrayList<Boolean>();
	
	private NGOnViewTapListener viewTapListener = new NGOnViewTapListener();
	private NGOnLongClickListener longClickListener = new NGOnLongClickListener();
	
	/**
	 * Relative to getParentPath; downloaded images are cached here under the file name taken from
	 * their URL.
	 */
	private final String HTTP_IMAGE_DIRECTORY = "netcall/cordovaFile/image";
	private final String AVATAR_IMAGE_DIRECTORY = "netcall/cordovaFile/avatar";
	private final String SAVE_IMAGE_DIRECTORY = "netcall/NG_Images";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//get screen metrics. 
		WindowManager wm = this.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		
		//No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Set the animation
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
        fakeR = new NGFakeR(this);
        
        //get the parameters from intent
		paths = getIntent().getStringArrayExtra("paths");
		thumbPaths = getIntent().getStringArrayExtra("thumbPaths");
		params = getIntent().getStringArrayExtra("params");
		// params[1] is the zero-based page to open first; params[0] is the mode checked by the
		// forward, avatar and autosave steps.
		currentPage = Integer.parseInt(params[1]);
		
		//the activity start
		init();
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// Frees whatever pages are still loaded; slots already cleared by destroyItem are null and
		// skipped by recycleBitmap.
		for(int i = 0; i < bitmapList.size(); i++){
			Bitmap bitmap = bitmapList.get(i);
			recycleBitmap(bitmap);
		}
		
		System.gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//The screen rotation when onConfigurationChanged will execute.
		viewPager.setCurrentItem(currentPage);
	}
	
	/** init ViewPager and set it **/
	private void init(){
		setContentView(fakeR.getId("layout", "picture_display"));
		
		//Put every page to viewList
		LayoutInflater inflater = LayoutInflater.from(this);
		// Every page is inflated up front, but no bitmap is decoded here; loading waits for the
		// adapter's instantiateItem.
		for(int i = 0; i < paths.length; i++){
			RelativeLayout layout = (RelativeLayout)inflater.inflate(fakeR.getId("layout", "picture_single"), null);
			viewList.add(layout);
			bitmapList.add(null);
			isLoadList.add(false);
		}
		
		//Set ViewPager
		viewPager = findViewById(fakeR.getId("id", "view_pager"));
		viewPager.setAdapter(new NGPagerAdapter(viewList));
		viewPager.setCurrentItem(currentPage);
		viewPager.setLocked(false);
		viewPager.setOnPageChangeListener(new NGOnPageChangeListener());
		
		//Set page
		textView = findViewById(fakeR.getId("id", "text_page"));
		// One-based position over the total, e.g. opening index 2 of 5 paths shows "3/5".
		textView.setText((currentPage + 1)+"/"+viewList.size());
		
		//If only one page to display, hide page bar
		if(paths.length <= 1){
			textView.setVisibility(View.GONE);
		}
	}
	
	/** Recycle the Bitmap**/
	private void recycleBitmap(Bitmap bitmap){
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}
	
	private void saveImageToPhotoAlbum(){
		// Nothing to save until the current page's load task has stored its bitmap.
		if(bitmapList.get(currentPage) == null){
			return;
		}
		String parentPath = getParentPath(this)+"/"+SAVE_IMAGE_DIRECTORY;
		File fileDirectory = new File(parentPath);
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}
		// The millisecond timestamp gives each save a new file name.
		String fileName = System.currentTimeMillis()+".jpg";
		File imageFile = new File(parentPath, fileName);
		try {
			imageFile.createNewFile();
			OutputStream os = new FileOutputStream(imageFile);
			boolean saved = bitmapList.get(currentPage).compress(Bitmap.CompressFormat.JPEG, 80, os);
			os.flush();
			os.close();
			// compress reports failure by returning false, so it becomes an IOException that
			// shares the catch which returns before the toast.
			if(!saved){
				throw new IOException("Could not write " + imageFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The toast shows the absolute path the JPEG was written to.
		Toast toast = Toast.makeText(this, imageFile.getAbsolutePath(), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	/** Get avatar image **/
	private Bitmap getAvatarImage(String path){
		//path format: <url>...sender=<sender>,<enterpriseName>
		String[] array = path.split(",");
		String enterpriseName = array[1];
		String param = array[0];
		int startIndex = param.indexOf("sender=");
		String fileName = param.substring(startIndex + "sender=".length());
		fileName = fileName+".jpg";
		String md5 = "";
		
		String avatarPath = getParentPath(this)+"/"+AVATAR_IMAGE_DIRECTORY;
		String parentPath = avatarPath+"/"+enterpriseName;
		File imageFile = new File(parentPath, fileName);
		// enterpriseName and sender come from the path, so a value such as "../x" could resolve
		// outside the avatar directory; such a file is refused with null, and doInBackground then
		// falls back to the thumbnail.
		if (!isInsideDirectory(new File(avatarPath), imageFile)) {
			return null;
		}
		File fileDirectory = new File(parentPath);
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}
		// The cached copy's MD5 is appended to the request URL as md5; it stays empty when there
		// is no cached file or hashing fails.
		if (imageFile.exists()) {
			try {
				md5 = MD5Util.calcMD5(imageFile);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return NGImageUtil.getAvatarImage(param+"&md5="+md5, imageFile, getContentResolver(), screenWidth, screenHeight);
	}
	
	/** Get image from network **/
	private Bitmap getImageFromNetwork(String path){
		Bitmap result = null;
		int startIndex = path.lastIndexOf("/");
		String fileName = path.substring(startIndex + 1);
		int endIndex = fileName.indexOf("?");
		if(endIndex > 0){
			fileName = fileName.substring(0, endIndex);
		}
		if(fileName.indexOf(".") < 0){
			fileName = fileName + ".jpg";
		}
		String parentPath = getParentPath(this)+"/"+HTTP_IMAGE_DIRECTORY;
		File fileDirectory = new File(parentPath);
		if(!fileDirectory.exists()){
			fileDirectory.mkdirs();
		}
		File imageFile = new File(parentPath, fileName);
		// A cached file is decoded within the screen bounds instead of being downloaded again.
		if(imageFile.exists()){
			Uri uri = Uri.fromFile(imageFile);
			result = NGImageUtil.getImageFromUri(uri, getContentResolver(), screenWidth, screenHeight);
		}else{
			result = NGImageUtil.getImageFromURL(path);
			//Only cache the image when the download succeeded
			if(result != null){
				try {
					imageFile.createNewFile();
					OutputStream os = new FileOutputStream(imageFile);
					// The cache copy is always re-encoded as JPEG at quality 80, whatever format
					// was downloaded.
					result.compress(Bitmap.CompressFormat.JPEG, 80, os);
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/** Whether the file lies inside the given directory **/
	private boolean isInsideDirectory(File directory, File file) {
		try {
			// The trailing separator stops a sibling such as "avatar2" from passing the prefix
			// test for "avatar"; canonical paths resolve ".." first, and any error while resolving
			// counts as outside.
			String base = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/** Get image parent path: sdcard or rom **/
	private String getParentPath(Context context) {
		// External storage is used only while it is mounted; otherwise both the cache and saved
		// images go under the app's internal files directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			return context.getFilesDir().getAbsolutePath();
		}
	}
	
	/**
	 * NGOnViewTapListener
	 */
	private class NGOnViewTapListener implements PhotoViewAttacher.OnViewTapListener {
		/**
		 * onViewTap
		 */
		public void onViewTap(View view, float x, float y) {
			// A single tap on the photo closes the viewer with RESULT_OK and no extras.
			setResult(Activity.RESULT_OK);
			finish();
			//Set the animation
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	/**
	 * NGOnLongClickListener
	 */
	private class NGOnLongClickListener implements View.OnLongClickListener {
		
		public boolean onLongClick(View v) {
			final AlertDialog dialog = new AlertDialog.Builder(NGPictureDisplayActivity.this).create();
			LayoutInflater inflater = LayoutInflater.from(NGPictureDisplayActivity.this);
			View view = inflater.inflate(fakeR.getId("layout", "picture_actionsheet"), null);
			dialog.setView(view);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			dialog.show();
			
			TextView tvForward = view.findViewById(fakeR.getId("id", "tv_image_forward"));
			TextView tvSave = view.findViewById(fakeR.getId("id", "tv_image_save"));
			TextView tvCancel = view.findViewById(fakeR.getId("id", "tv_cancel"));
			
			// Forward is offered only in the chatroomimage and autosaveimage modes, compared
			// case-insensitively; save and cancel always show.
			if(!"chatroomimage".equalsIgnoreCase(params[0]) && !"autosaveimage".equalsIgnoreCase(params[0])){
				tvForward.setVisibility(View.GONE);
			}
			
			tvForward.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent();
					intent.putExtra("path", paths[currentPage]);
					// When thumbPaths is shorter than paths, the full image path stands in as the
					// thumbnail.
					intent.putExtra("thumbPath", currentPage < thumbPaths.length ? thumbPaths[currentPage] : paths[currentPage]);
					setResult(RESULT_CODE_FORWARD, intent);
					finish();
					//Set the animation
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
			
			tvSave.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					dialog.dismiss();
					//Save image to photo album
					saveImageToPhotoAlbum();
				}
			});
			
			tvCancel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			return true;
		}
	}
	
	/**
	 * NGOnPageChangeListener
	 */
	private class NGOnPageChangeListener implements ViewPager.OnPageChangeListener{

		
		public void onPageScrollStateChanged(int state) {
			
		}

		
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		
		public void onPageSelected(int position) {
			// Updating currentPage here keeps save, forward and the page label on the page now
			// shown.
			currentPage = viewPager.getCurrentItem();
			textView.setText((currentPage + 1)+"/"+viewList.size());
		}
		
	}
	
	/**
	 * NGPagerAdapter
	 */
	private class NGPagerAdapter extends PagerAdapter {
		
		private ArrayList<RelativeLayout> viewList;
		
		public NGPagerAdapter(ArrayList<RelativeLayout> viewList){
			this.viewList = viewList;
		}
		
		
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself as the key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		/**
		 * Takes the page bitmap off its view, frees it and clears its loaded flag so instantiateItem
		 * reloads it when the page comes back.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ImageView)viewList.get(position).findViewById(fakeR.getId("id", "pv_picture"))).setImageBitmap(null);
			recycleBitmap(bitmapList.get(position));
			bitmapList.set(position, null);
			isLoadList.set(position, false);
			container.removeView(viewList.get(position));
		}

		
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		
		public CharSequence getPageTitle(int position) {
			return (position + 1)+"/"+viewList.size();
		}

		
		/**
		 * Layouts are reused from viewList, and a new load task starts every time a page is
		 * instantiated, because destroyItem freed its bitmap.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout layout = viewList.get(position);
			PhotoView ivPicture = layout.findViewById(fakeR.getId("id", "pv_picture"));
			ivPicture.setOnViewTapListener(viewTapListener);
			ivPicture.setOnLongClickListener(longClickListener);
			// The page index goes in as a string because the task takes String arguments;
			// doInBackground parses it back.
			new NGImageLoadAsyncTask().execute(new String[]{paths[position], position+""});
			container.addView(layout);
			return layout;
		}
	}
	
	private class NGImageLoadAsyncTask extends AsyncTask<String, Integer, Bitmap> {
		private int page = 0;
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			int length = thumbPaths.length;
			if(currentPage < length && thumbPaths[currentPage].startsWith("file")){
				thumbPaths[currentPage] = thumbPaths[currentPage].substring(7);
				int index = thumbPaths[currentPage].indexOf("?");
				if(index != -1)
					thumbPaths[currentPage] = thumbPaths[currentPage].substring(0,index);
				File file = new File(thumbPaths[currentPage]);
				Uri uri = Uri.fromFile(file);
				Bitmap bitmap = NGImageUtil.getImageFromUri(uri, getContentResolver(), screenWidth, screenHeight);
				if(bitmap != null){
					RelativeLayout layout = viewList.get(currentPage);
					ImageView ivThumbnail = layout.findViewById(fakeR.getId("id", "iv_thumbnail"));
					ivThumbnail.setImageBitmap(bitmap);
				}
			}
		}
		
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String path = params[0];
			page = Integer.parseInt(params[1]);
			if(path.startsWith("http")){
				// The outer qualifier is needed because this method's own params argument hides
				// the activity field.
				if("avatarimage".equalsIgnoreCase(NGPictureDisplayActivity.this.params[0])){
					bitmap = getAvatarImage(path);
					if(bitmap == null){
						File file = new  File(thumbPaths[page]);
						Uri uri = Uri.fromFile(file);
						bitmap = NGImageUtil.getImageFromUri(uri, getContentResolver(), screenWidth, screenHeight);
					}
				}else{
					bitmap = getImageFromNetwork(path);
				}
			}else if(path.startsWith("file")){
				path = path.substring(7);
				File file = new File(path);
				Uri uri = Uri.fromFile(file);
				bitmap = NGImageUtil.getImageFromUri(uri, getContentResolver(), screenWidth, screenHeight);
			}else{
				Uri uri = Uri.parse(path);
				bitmap = NGImageUtil.getImageFromUri(uri, getContentResolver(), screenWidth, screenHeight);
			}
			return bitmap;
		}
		
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			// A failed load shows the image_not_found drawable instead, so the page always ends
			// with a bitmap, and saving then saves that placeholder.
			if(result == null){
				result = BitmapFactory.decodeResource(getResources(), fakeR.getId("drawable", "image_not_found"));
			}
			bitmapList.set(page, result);
			
			RelativeLayout layout = viewList.get(page);
			ImageView thumbView = layout.findViewById(fakeR.getId("id", "iv_thumbnail"));
			ProgressBar pbPicture = layout.findViewById(fakeR.getId("id", "pb_picture"));
			PhotoView pvPicture = layout.findViewById(fakeR.getId("id", "pv_picture"));
			// Removing the thumbnail and spinner leaves only the full image in the page layout.
			layout.removeView(thumbView);
			layout.removeView(pbPicture);
			pvPicture.setImageBitmap(result);
			pvPicture.setVisibility(View.VISIBLE);
			
			isLoadList.set(page, true);
			
			// In autosaveimage mode with a single image, the image is saved as soon as it loads,
			// without the action sheet; params here is the activity's field.
			if(paths.length == 1 && "autosaveimage".equals(params[0])){
				saveImageToPhotoAlbum();
			}
		}
	}
}
