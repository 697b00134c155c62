/*
 * Drives NGPictureDisplayActivity under Robolectric through intents that carry picture paths,
 * thumbnail paths and a mode. It checks what the pager shows, what the activity caches or saves
 * under external storage, and what result it finishes with. Each picture is a blank PNG whose
 * width alone identifies it, so loadedWidths tells pages apart by polling the main looper until
 * every page shows a visible bitmap. touch fakes a finger held for a given time: a 2000 ms hold
 * opens the action sheet that actionSheetItem reads, and a 50 ms hold is a tap. HTTP pictures and
 * avatars come from the shared StandInServer, whose request log lets tests count downloads.
 */
package com.talvoria.cordova.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvoria.i6.Awaits;
import com.talvoria.i6.R;
import com.talvoria.i6.StandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class PictureDisplayTest {
    /**
     * Compared with getResultCode after a forward click, so it must equal the code the activity
     * finishes with there.
     */
    private static final int RESULT_CODE_FORWARD = 195543258;
    private StandInServer server;
    private File storage;

    @Before
    public void setUp() throws Exception {
        // StandIn.server starts one server per JVM on its first call and sets ngpush.server, so
        // this server and its request log are shared with every other test class.
        server = StandIn.server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Writes a fully transparent PNG of the given size, creating parent folders first; only its
     * width tells one picture from another, so the tests give each picture its own width.
     */
    private static File picture(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static NGPictureDisplayActivity open(String mode, String... paths) {
        // The thumbnails default to the pictures themselves, one per path.
        return open(mode, paths, paths.clone());
    }

    private static NGPictureDisplayActivity open(String mode, String[] paths, String[] thumbPaths) {
        // params carries the mode first (chatroomimage, autosaveimage, plainimage or avatarimage
        // in these tests), followed by "0" in every test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NGPictureDisplayActivity.class)
                .putExtra("paths", paths).putExtra("thumbPaths", thumbPaths).putExtra("params", new String[] {mode, "0"});
        // setup takes the activity through create, start and resume, so the page label is already
        // set when this returns, while pictures may still be loading.
        return Robolectric.buildActivity(NGPictureDisplayActivity.class, intent).setup().get();
    }

    /** The widths of the pictures that the pager's pages show, once each has loaded. */
    private static Set<Integer> loadedWidths(Activity activity, int pages) throws InterruptedException {
        NGViewPager pager = activity.findViewById(R.id.view_pager);
        Set<Integer> widths = new HashSet<Integer>();
        // Each poll idles the main looper first, so results that background loads posted reach the
        // views; Awaits retries every 20 ms for up to 10 seconds.
        Awaits.until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            widths.clear();
            for (int k = 0; k < pager.getChildCount(); k++) {
                PhotoView picture = pager.getChildAt(k).findViewById(R.id.pv_picture);
                // A page whose PhotoView is not yet visible is left out, so the wait ends only
                // once every page shows its bitmap.
                if (picture.getVisibility() == View.VISIBLE) {
                    widths.add(((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
                }
            }
            // widths is a set, so two pages showing equally wide pictures would never reach pages
            // and the wait would time out; for example, pages 3 needs the widths 30, 40 and 50.
            return pager.getChildCount() == pages && widths.size() == pages;
        });
        return widths;
    }

    /** The picture of a viewer of one picture, once it has loaded. */
    private static PhotoView shownPicture(Activity activity) throws InterruptedException {
        loadedWidths(activity, 1);
        return ((ViewGroup) activity.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.pv_picture);
    }

    private static int shownWidth(Activity activity) throws InterruptedException {
        return loadedWidths(activity, 1).iterator().next();
    }

    /** A finger on the picture, lifted after holdMillis, and the time that a gesture takes to settle. */
    private static void touch(View view, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and the point (10, 10), so the view sees a single
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the looper's clock by the hold lets a long-press timeout fire while the finger
        // is still down, as with the 2000 ms hold in actionSheetItem.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // One more second of looper time lets any handling that the gesture posted with a delay
        // run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View actionSheetItem(Activity activity, int id) throws InterruptedException {
        // The 2000 ms press opens the action sheet; the latest AlertDialog is taken to be that
        // sheet, and id is looked up in its view.
        touch(shownPicture(activity), 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getView().findViewById(id);
    }

    @Test
    public void pagesThroughFileAndContentPicturesWithTheirLabel() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The content URI below serves c.png, so the three pages are 30, 40 and 50 pixels wide.
        File c = picture(new File(dir, "c.png"), 50, 20);
        Uri content = Uri.parse("content://media/external/images/media/3");
        // Each open of the content URI gets a fresh stream on c.png; the supplier cannot throw
        // IOException, so the exception is wrapped.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(c);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        NGPictureDisplayActivity activity = open("chatroomimage", "file://" + picture(new File(dir, "a.png"), 30, 20),
                "file://" + picture(new File(dir, "b.png"), 40, 20), content.toString());
        TextView label = activity.findViewById(R.id.text_page);
        assertEquals("1/3", label.getText().toString());
        // On the first page only pages 0 and 1 are built, giving {30, 40}; the sets asserted below
        // show that the pager keeps one page on each side of the current one.
        assertEquals(Set.of(30, 40), loadedWidths(activity, 2));

        ((NGViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("2/3", label.getText().toString());
        assertEquals(Set.of(30, 40, 50), loadedWidths(activity, 3));
        ((NGViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertEquals("3/3", label.getText().toString());
        // On the last page the first page is freed, leaving {40, 50}.
        assertEquals(Set.of(40, 50), loadedWidths(activity, 2));

        // The first page, freed two pages away, is drawn again before its picture has reloaded.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ((NGViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        // Only the main looper runs here; AsyncTasks are held by the paused executor set just
        // before, so page 0's picture cannot reload.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // Drawing the whole window at its laid-out size passes through the page that has no
        // picture yet; the test fails if that draw throws.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("1/3", label.getText().toString());
    }

    @Test
    public void httpPictureIsDownloadedOnceThenCached() throws Exception {
        // Files under StandIn.folder are served at the same relative path, so this picture is
        // reachable at /pics/p.png.
        picture(new File(StandIn.folder(), "pics/p.png"), 70, 20);
        String url = server.address() + "/pics/p.png";
        assertEquals(70, shownWidth(open("chatroomimage", url)));
        assertEquals(70, shownWidth(open("chatroomimage", url)));
        // Two opens but one request: the second viewer found the picture in its cache.
        assertEquals(1, server.received("/pics/p.png").size());
        // The download is kept under external storage by its file name.
        assertTrue(new File(storage, "netcall/cordovaFile/image/p.png").isFile());
    }

    @Test
    public void missingPictureShowsThePlaceholder() throws Exception {
        // Both a file that does not exist and a URL with no file behind it on the server show the
        // same 64-pixel-wide placeholder.
        assertEquals(64, shownWidth(open("chatroomimage", "file:///no/such/picture.png")));
        assertEquals(64, shownWidth(open("chatroomimage", server.address() + "/no-such.png")));
    }

    @Test
    public void saveAndAutosaveWriteJpegsUnderNgImages() throws Exception {
        String path = "file://" + picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.png"), 30, 20);
        actionSheetItem(open("chatroomimage", path), R.id.tv_image_save).performClick();
        File[] saved = new File(storage, "netcall/NG_Images").listFiles();
        assertEquals(1, saved.length);
        FileInputStream in = new FileInputStream(saved[0]);
        // FF then D8 begins every JPEG file, so the saved copy is a JPEG even though the source
        // was a PNG.
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();

        // In autosave mode, showing the picture saves a second copy without any click.
        shownPicture(open("autosaveimage", path));
        assertEquals(2, new File(storage, "netcall/NG_Images").listFiles().length);

        // Storage that cannot take the file: no saved path is shown.
        File folder = new File(storage, "netcall/NG_Images");
        // Moving the folder away and putting a plain file at its path leaves nowhere to write the
        // next save.
        folder.renameTo(new File(storage, "saved"));
        folder.createNewFile();
        int toasts = ShadowToast.shownToastCount();
        actionSheetItem(open("chatroomimage", path), R.id.tv_image_save).performClick();
        // No new toast is counted, so a failed save shows no message.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void forwardIsOfferedInChatModesOnly() throws Exception {
        String path = "file://" + picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.png"), 30, 20);
        NGPictureDisplayActivity activity = open("chatroomimage", path);
        // In chat mode the forward item finishes the activity with the forward code and the
        // picture's path exactly as it was given.
        actionSheetItem(activity, R.id.tv_image_forward).performClick();
        assertEquals(RESULT_CODE_FORWARD, shadowOf(activity).getResultCode());
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertTrue(activity.isFinishing());

        // Forward stays visible in autosave mode and is hidden in plain mode.
        assertEquals(View.VISIBLE, actionSheetItem(open("autosaveimage", path), R.id.tv_image_forward).getVisibility());
        assertEquals(View.GONE, actionSheetItem(open("plainimage", path), R.id.tv_image_forward).getVisibility());
    }

    @Test
    public void avatarIsCachedAndRevalidatedByMd5() throws Exception {
        File avatar = picture(new File(StandIn.folder(), "avatar/alice.jpg"), 90, 20);
        // The sender query names alice and acme; the cache below files the avatar under
        // avatar/acme/alice.jpg.
        String path = server.address() + "/avatar/alice.jpg?sender=alice,acme";
        assertEquals(90, shownWidth(open("avatarimage", path)));
        File cache = new File(storage, "netcall/cordovaFile/avatar/acme/alice.jpg");
        assertTrue(cache.isFile());

        // The second open still asks the server; its second recorded request for the avatar
        // carries sender=alice and the MD5 of the cached file.
        assertEquals(90, shownWidth(open("avatarimage", path)));
        assertEquals("sender=alice&md5=" + MD5Util.calcMD5(avatar), server.received("/avatar/alice.jpg").get(1));

        // bob.jpg is not on the server, so the viewer falls back to the thumbnail, given here as a
        // bare file path, which is 33 pixels wide.
        File thumbnail = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob-thumb.png"), 33, 20);
        String missing = server.address() + "/avatar/bob.jpg?sender=bob,acme";
        assertEquals(33, shownWidth(open("avatarimage", new String[] {missing}, new String[] {thumbnail.getPath()})));
    }

    @Test
    public void tapClosesWithResultOk() throws Exception {
        NGPictureDisplayActivity activity = open("chatroomimage",
                "file://" + picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.png"), 30, 20));
        // A 50 ms touch is a tap, which ends the viewer with RESULT_OK.
        touch(shownPicture(activity), 50);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
