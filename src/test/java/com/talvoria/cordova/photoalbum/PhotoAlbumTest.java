/*
 * Runs the PhotoAlbum plug-in's getImageFromAlbum through the launcher against a fake media
 * provider that holds four images. It checks which paths come back, in what order, and how a count
 * larger than the number of matches is padded.
 */
package com.talvoria.cordova.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.talvoria.i6.StandIn;
import com.talvoria.i6.netcall;

import java.util.List;

import org.apache.cordova.AppViews;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {
    /** The host's MediaStore, which Robolectric lacks: images in SQLite, queried as Android's provider is. */
    public static class MediaProvider extends ContentProvider {
        /**
         * In-memory database, since create(null) opens no file; it lives only as long as the
         * provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT)");
            // Ids 1 to 4 follow insert order; the GIF at id 3 is the one the plug-in is expected
            // to leave out.
            String[][] images = {{"/sdcard/DCIM/1.jpg", "image/jpeg"}, {"/sdcard/DCIM/2.png", "image/png"},
                    {"/sdcard/DCIM/3.gif", "image/gif"}, {"/sdcard/DCIM/4.jpg", "image/jpeg"}};
            for (String[] image : images) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, image[0]);
                values.put(MediaStore.Images.Media.MIME_TYPE, image[1]);
                db.insert("images", null, values);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection, arguments and sort order go to SQLite unchanged, so the
            // plug-in's own query decides the filtering and the order.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // Only query is backed by data; the remaining methods return empty answers.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<netcall> app;

    @Before
    public void startApp() throws Exception {
        StandIn.server();
        // Registered under the MediaStore authority before the activity is built, so queries for
        // MediaStore URIs reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        app = Robolectric.buildActivity(netcall.class).setup();
    }

    @After
    public void stopApp() {
        app.pause().stop().destroy();
    }

    private JSONArray newestImages(int count) throws Exception {
        List<PluginResult> results = AppViews.execute(app.get(), "PhotoAlbum", "getImageFromAlbum", new JSONArray().put(count));
        // The first result must be OK; its message is the JSON array of paths.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        return new JSONArray(results.get(0).getMessage());
    }

    @Test
    public void returnsTheNewestJpegAndPngImagesNewestFirst() throws Exception {
        JSONArray paths = newestImages(2);
        assertEquals(2, paths.length());
        assertEquals("file:///sdcard/DCIM/4.jpg", paths.getString(0));
        assertEquals("file:///sdcard/DCIM/2.png", paths.getString(1));
    }

    @Test
    public void askedForMoreThanThereAreLeavesTheRestNull() throws Exception {
        JSONArray paths = newestImages(5);
        assertEquals(5, paths.length());
        // Only three images match, so slots 0 to 2 hold 4.jpg, 2.png and 1.jpg, and the two extra
        // slots are null.
        assertEquals("file:///sdcard/DCIM/1.jpg", paths.getString(2));
        assertTrue(paths.isNull(3) && paths.isNull(4));
    }
}
