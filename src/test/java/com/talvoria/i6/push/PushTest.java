/*
 * Exercises the push module end to end. Vendor broadcasts for JPush, Huawei, Xiaomi and Baidu go
 * through NGPushMessageParserIntentService, which stores tokens, shows notifications and
 * acknowledges messages, while background requests reach the shared StandInServer. received
 * narrows that server's log to this test's device id and message ids, because every test class in
 * the JVM posts to the same server. Checks that expect a request poll with Awaits; checks that
 * expect no request sleep briefly first, then count.
 */
package com.talvoria.i6.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.talvoria.i6.Awaits;
import com.talvoria.i6.DirectoryUtil;
import com.talvoria.i6.StandIn;
import com.talvoria.i6.netcall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.JSConfigInfo;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One day in milliseconds, used to age the message-id rows.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private StandInServer server;
    private Application context;
    private ShadowNotificationManager notifications;
    /**
     * Ids of the messages this test built; acks are matched by messageId rather than by device id,
     * so this set is what marks an ack as this test's.
     */
    private final Set<String> sentMessageIds = new HashSet<String>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** What the push server received at path from this test: its device's bodies, and acks of its messages. */
    private List<JSONObject> received(String path) {
        String deviceId = NGPushUtil.getDeviceUuid(context);
        List<JSONObject> own = new ArrayList<JSONObject>();
        // The log is copied before the loop, so requests that background threads add meanwhile do
        // not change the list being read.
        for (String body : new ArrayList<String>(server.received("/ngpush/mobile/" + path))) {
            try {
                JSONObject json = new JSONObject(body);
                // A body counts if it carries this device's id or names a message this test sent;
                // anything else came from another test.
                if (deviceId.equals(json.optString(NGPush.DEVICE_ID)) || sentMessageIds.contains(json.optString("messageId"))) {
                    own.add(json);
                }
            } catch (JSONException e) {
                // A body that is not JSON fails the test.
                throw new IllegalStateException(e);
            }
        }
        return own;
    }

    /** A vendor's broadcast, through the manifest's receiver and the parser service, as Android runs them. */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Idling delivers the broadcast to its receiver, which must start the parser service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(context).getNextStartedService();
        // getNextStartedService gives null when no service was started, which also fails the test
        // here.
        assertEquals(NGPushMessageParserIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds the
        // IntentService and runs handleIntent on this thread.
        Robolectric.buildIntentService(NGPushMessageParserIntentService.class, service).create().handleIntent();
    }

    /**
     * soundType 0 asks for sound and 1 for silence, as soundFollowsTheMessageAndTheVoiceSetting
     * checks.
     */
    private String message(String id, int soundType) throws Exception {
        sentMessageIds.add(id);
        return new JSONObject().put("messageId", id).put("title", "Title " + id).put("content", "Content " + id)
                .put("timestamp", System.currentTimeMillis()).put("soundType", soundType).toString();
    }

    private static Intent jpushMessage(String json) {
        // JPush's message arrives as a JSON string extra.
        return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, json);
    }

    private static Intent huaweiMessage(String json) {
        // Huawei's message arrives as UTF-8 bytes, so the parser must decode them.
        return new Intent(HuaweiPushMessageParser.ACTION_RECEIVE)
                .putExtra(HuaweiPushMessageParser.EXTRA_MESSAGE, json.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject tokens() throws Exception {
        // The tokens file is a single JSON object in DirectoryUtil's properties directory.
        File file = new File(DirectoryUtil.getPropertiesDirectory(context), "ngpush_token.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void tokensOfAllFourVendorsRegisterTheDeviceOncePerVersion() throws Exception {
        ActivityController<netcall> app = Robolectric.buildActivity(netcall.class).setup();
        broadcast(new Intent(HuaweiPushMessageParser.ACTION_REGISTRATION)
                .putExtra(HuaweiPushMessageParser.EXTRA_TOKEN, "hw-token".getBytes(StandardCharsets.UTF_8)));
        broadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "jp-id"));
        broadcast(new Intent(MIPushMessageParser.ACTION_REGISTRATION).putExtra(MIPushMessageParser.EXTRA_REGISTRATION_ID, "mi-id"));
        // With three of the four tokens, no device registration has been sent yet.
        assertTrue(received("device").isEmpty());
        // The Baidu bind completes the set and triggers the one registration.
        broadcast(new Intent(BaiduPushMessageParser.ACTION_BIND)
                .putExtra(BaiduPushMessageParser.EXTRA_USER_ID, "bd-user").putExtra(BaiduPushMessageParser.EXTRA_CHANNEL_ID, "bd-channel"));

        JSONObject tokens = tokens();
        assertEquals("hw-token", tokens.getString(NGPush.HUAWEI_ID));
        assertEquals("jp-id", tokens.getString(NGPush.JPUSH_ID));
        assertEquals("mi-id", tokens.getString(NGPush.MI_ID));
        // The file keeps Baidu's user and channel joined by a comma, while the registration below
        // sends only the channel.
        assertEquals("bd-user,bd-channel", tokens.getString(NGPush.BAIDU_ID));
        Awaits.until(() -> received("device").size() == 1);
        JSONObject registration = received("device").get(0);
        assertEquals("bd-channel", registration.getString(NGPush.BAIDU_ID));
        assertEquals("hw-token", registration.getString(NGPush.HUAWEI_ID));
        assertEquals("com.talvoria.i6", registration.getString("packageName"));
        assertEquals(android.os.Build.MODEL, registration.getString("model"));
        assertEquals(NGPushUtil.getDeviceUuid(context), registration.getString(NGPush.DEVICE_ID));

        // A new Xiaomi id after the device has registered sends no second registration; the sleep
        // gives any background request time to arrive before the count.
        broadcast(new Intent(MIPushMessageParser.ACTION_REGISTRATION).putExtra(MIPushMessageParser.EXTRA_REGISTRATION_ID, "mi-id2"));
        Thread.sleep(500);
        assertEquals(1, received("device").size());
        app.pause().stop().destroy();
    }

    @Test
    public void aMessageIsShownAndAcknowledgedOnceWhicheverVendorBringsIt() throws Exception {
        ActivityController<netcall> app = Robolectric.buildActivity(netcall.class).setup();
        broadcast(jpushMessage(message("m1", 0)));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Title m1", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent opens netcall.
        assertEquals(netcall.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        Awaits.until(() -> received("ack").size() == 1);
        assertEquals("m1", received("ack").get(0).getString("messageId"));

        // The same message id arriving through Huawei is a duplicate, so after the pause there is
        // still one notification and one ack.
        broadcast(huaweiMessage(message("m1", 0)));
        Thread.sleep(300);
        assertEquals(1, notifications.size());
        assertEquals(1, received("ack").size());
        app.pause().stop().destroy();
    }

    @Test
    public void aMessageBroadcastWithoutExtrasShowsNothing() throws Exception {
        // A message intent with no extras is dropped without a notification, even though netcall
        // was never launched.
        broadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED));
        assertEquals(0, notifications.size());
    }

    @Test
    public void soundFollowsTheMessageAndTheVoiceSetting() throws Exception {
        ActivityController<netcall> app = Robolectric.buildActivity(netcall.class).setup();
        broadcast(jpushMessage(message("loud", 0)));
        // soundType 0 sets the DEFAULT_SOUND bit.
        assertTrue((notifications.getAllNotifications().get(0).defaults & Notification.DEFAULT_SOUND) != 0);

        broadcast(jpushMessage(message("silent", 1)));
        // get(0) is read as the newest message's notification, which holds only while each message
        // takes the same notification slot; soundType 1 leaves defaults at 0.
        assertEquals(0, notifications.getAllNotifications().get(0).defaults);

        // Setting voice to "0" in Cordova's preferences mutes even a soundType 0 message, leaving
        // only DEFAULT_LIGHTS.
        context.getSharedPreferences(JSConfigInfo.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString("voice", "0").commit();
        broadcast(jpushMessage(message("quiet", 0)));
        assertEquals(Notification.DEFAULT_LIGHTS, notifications.getAllNotifications().get(0).defaults);
        app.pause().stop().destroy();
    }

    @Test
    public void xiaomiDevicesKeepEachMessagesNotification() throws Exception {
        // With the manufacturer set to Xiaomi, two messages leave two notifications rather than
        // one.
        ShadowBuild.setManufacturer("Xiaomi");
        ActivityController<netcall> app = Robolectric.buildActivity(netcall.class).setup();
        broadcast(jpushMessage(message("x1", 0)));
        broadcast(jpushMessage(message("x2", 0)));
        assertEquals(2, notifications.size());
        app.pause().stop().destroy();
    }

    @Test
    public void aMessageAfterNetcallIsDestroyedIsStillShown() throws Exception {
        // netcall is launched and fully destroyed before the message arrives, so showing and
        // acknowledging must not need a live activity.
        Robolectric.buildActivity(netcall.class).setup().pause().stop().destroy();
        broadcast(jpushMessage(message("late", 0)));
        assertEquals(1, notifications.size());
        Awaits.until(() -> received("ack").size() == 1);
    }

    @Test
    public void rowsOlderThanTwoDaysAreCleaned() throws Exception {
        ActivityController<netcall> app = Robolectric.buildActivity(netcall.class).setup();
        long now = System.currentTimeMillis();
        NGPush push = NGPush.getInstance();
        // insertMessageId returns true for an id that it has not stored yet.
        assertTrue(push.insertMessageId(context, "old", now - 3 * DAY));
        assertTrue(push.insertMessageId(context, "recent", now - DAY));
        assertTrue(push.insertMessageId(context, "new", now));
        SQLiteDatabase db = new NGPushDBHelper(context).getReadableDatabase();
        // Cleanup runs in the background after launch, so the test polls until the three-day-old
        // row is gone.
        Awaits.until(() -> db.rawQuery("SELECT 1 FROM ngpush_message WHERE message_id = ?", new String[] {"old"}).getCount() == 0);
        // The one-day-old row survives cleanup, so inserting its id again is refused.
        assertFalse(push.insertMessageId(context, "recent", now));
        app.pause().stop().destroy();
    }

    @Test
    public void environmentIsReportedOncePerVersion() throws Exception {
        // An installed com.huawei.android.hsf package makes hwFramework true and a set
        // ro.miui.ui.version.name makes miui true; nothing here makes hwMobileService true.
        PackageInfo framework = new PackageInfo();
        framework.packageName = "com.huawei.android.hsf";
        shadowOf(context.getPackageManager()).installPackage(framework);
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");

        Robolectric.buildActivity(netcall.class).setup().pause().stop().destroy();
        Awaits.until(() -> received("environment").size() == 1);
        JSONObject report = received("environment").get(0);
        assertTrue(report.getBoolean("hwFramework"));
        assertFalse(report.getBoolean("hwMobileService"));
        assertTrue(report.getBoolean("miui"));

        // A second launch sends no new report.
        Robolectric.buildActivity(netcall.class).setup().pause().stop().destroy();
        Thread.sleep(300);
        assertEquals(1, received("environment").size());
    }

    @Test
    public void autoLaunchIsDetectedAndTheChangeReportedOnce() throws Exception {
        Robolectric.buildActivity(netcall.class).setup().pause().stop().destroy();
        // Idling lets the launch record its auto-launch status, which is then read back as ON.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ON", NGPushUtil.getAutoLaunchStatus(context));

        ActivityController<netcall> app = Robolectric.buildActivity(netcall.class).setup();
        // The next launch reports the status and then stores it as the last reported one.
        Awaits.until(() -> received("environment/autolaunch").size() == 1);
        assertEquals("ON", received("environment/autolaunch").get(0).getString("autoLaunch"));
        Awaits.until(() -> "ON".equals(NGPushUtil.getLastAutoLaunchStatus(context)));
        app.pause().stop().destroy();

        // A third launch, finding the stored status unchanged, reports nothing more.
        Robolectric.buildActivity(netcall.class).setup();
        Thread.sleep(300);
        assertEquals(1, received("environment/autolaunch").size());
    }

    @Test
    public void aFailedHuaweiConnectionKeepsAnEmptyHuaweiToken() throws Exception {
        Robolectric.buildActivity(netcall.class).setup();
        // getString would throw if the key were absent, so launch alone leaves the Huawei id in
        // the token file as an empty string.
        assertEquals("", tokens().getString(NGPush.HUAWEI_ID));
    }
}
