/*
 * Keeps one process-wide push coordinator. It starts four push services, gathers each service's
 * registration token into a JSON file, and reports device, environment and auto-launch state to a
 * push server over HTTP POST. init must run first: it opens the message database, connects the
 * Huawei client, starts the JPush, Baidu and Xiaomi clients, then queues the environment report
 * and the auto-launch check. Tokens passed to persistToken are merged into the file, and the full
 * set goes to registerDeviceOnCloud. Received message ids are kept in SQLite so that
 * insertMessageId can drop duplicates.
 */
package com.talvoria.i6.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.android.pushservice.PushManager;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.talvoria.i6.DirectoryUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NGPush {
    private static final String TOKEN_PERSIST_FILE_NAME = "ngpush_token.json";
    public static final String HUAWEI_ID = "huaweiId";
    public static final String JPUSH_ID = "jpushId";
    public static final String BAIDU_ID = "baiduId";
    public static final String MI_ID = "miId";
    public static final String DEVICE_ID = "deviceId";
    public static final String AUTO_LAUNCH_ACTION = "com.talvoria.push.AUTO_LAUNCH";
    /**
     * Every registration task holds this lock, so only one runs at a time. A second task queued
     * right after a successful post sees that the stored version matches the current one, and it
     * returns without posting again.
     */
    private static final Object REGISTER_LOCK = new Object();
    private static final String TAG = NGPush.class.getName();
    /**
     * The ngpush.server system property can replace the server base. The endpoint URLs below are
     * built from it once, when the class loads, so changing the property later has no effect.
     */
    private static final String SERVER_ADDRESS = System.getProperty("ngpush.server", "http://push-service.example");
    private static final String REGISTER_DEVICE_URL = SERVER_ADDRESS + "/ngpush/mobile/device";
    private static final String ENVIRONMENT_URL = SERVER_ADDRESS + "/ngpush/mobile/environment";
    private static final String AUTO_LAUNCH_URL = ENVIRONMENT_URL + "/autolaunch";
    private static final String ACK_URL = SERVER_ADDRESS + "/ngpush/mobile/ack";
    private static NGPush INSTANCE;
    /**
     * 1000 × 3600 × 24 × 2 = 172,800,000 ms, which fits in int arithmetic before it is widened to
     * long. It sets both the auto-launch resend interval and how long message ids are kept.
     */
    private static long TWO_DAY_IN_MIL_SEC = 1000*3600*24*2;
    private static final String HW_MOBILE_SERVICES_PACKAGE_NAME = "com.huawei.hwid";
    private static final String HW_FRAMEWORK_PACKAGE_NAME = "com.huawei.android.hsf";


    private HuaweiApiClient client;
    private SQLiteDatabase writableDB;
    private SQLiteDatabase readableDB;
    private NGPushDBHelper pushDBHelper;
    private NGPush(){}

    /**
     * All background work shares this pool: the token fetch, acks, registration, reports and DB
     * cleanup. destroy swaps in a new pool, so later calls still have an executor to submit to.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    public synchronized static NGPush getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NGPush();
        }
        return INSTANCE;
    }

    /**
     * Opens the helper's writable and readable handles and keeps them in fields. destroy closes
     * them, and insertMessageId reopens them once the helper has been cleared.
     */
    private void initDB(Context context) {
        pushDBHelper = new NGPushDBHelper(context);
        writableDB = pushDBHelper.getWritableDatabase();
        readableDB = pushDBHelper.getReadableDatabase();
    }

    /**
     * Synchronized with destroy and persistToken, so setup and teardown of the shared fields don't
     * interleave. The report and check at the end only queue work on the pool, so this method
     * never waits on the network.
     */
    public synchronized void init(final Context context) {
        this.initDB(context);
        // 初始化华为推送
        client = new HuaweiApiClient.Builder(context)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        // Token retrieval starts only after the connection is up. getHuaweiToken
                        // checks isConnected again and does nothing otherwise.
                        NGPush.this.getHuaweiToken();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // An empty Huawei token is still saved on failure. registerDeviceOnCloud
                        // counts a Huawei id as present whenever the key exists, even if it is
                        // empty, so a failed connection doesn't hold back registration of the
                        // other ids.
                        NGPush.this.persistToken(context, HUAWEI_ID, "");
                        Log.d("NGPUSH", "" + connectionResult.getErrorCode());
                    }
                })
                .build();
        client.connect();

        // 初始化极光推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);

        // 初始化百度推送
        PushManager.startWork(context, 0, NGPushUtil.getMetaValue(context, "api_key"));
        // 初始化小米推送
        String appId = NGPushUtil.getMetaValue(context, "com.talvoria.push.mi.appid").substring(2);
        String appKey = NGPushUtil.getMetaValue(context, "com.talvoria.push.mi.appkey").substring(2);
        MiPushClient.registerPush(context, appId, appKey);

        this.sendMobileEnvironmentInfo(context);

        // On a first start no probe broadcast has been sent yet, so this check returns at once. It
        // reports a result only after an earlier destroy has sent the probe.
        this.checkAutoLaunchStatus(context);
    }

    public void onPause(Context context) {
        JPushInterface.onPause(context);

    }

    public void onResume(Context context) {
        JPushInterface.onResume(context);
    }

    /**
     * Closes both database handles and the helper, then clears the helper so that insertMessageId
     * knows to reopen it. shutdown lets tasks already queued finish but rejects new ones, which is
     * why a fresh pool replaces it at once. Last, it sends the auto-launch probe, and the next
     * init reports the outcome.
     */
    public synchronized void destroy(Context context) {
        writableDB.close();
        readableDB.close();
        pushDBHelper.close();
        pushDBHelper = null;

        this.cachedThreadPool.shutdown();
        this.cachedThreadPool = Executors.newCachedThreadPool();
        this.sendAutoLaunchAction(context);
    }

    private void getHuaweiToken() {
        if(this.client.isConnected()) {
            this.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // 在线程中获取pushtoken
                    PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
                    // await blocks until the token request completes. Running it on the pool keeps
                    // that wait off the connection callback's thread.
                    tokenResult.await();
                }
            });
        }
    }

    /**
     * Posts {"messageId": id} to the ack endpoint in the background. The caller gets no result,
     * and failures are only logged, so an ack lost to a network error is not sent again.
     */
    public void ack(final String messageId) {
        this.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ACK_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("charset", "utf-8");

                    JSONObject message = new JSONObject();
                    try {
                        message.put("messageId", messageId);
                    }
                    catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    byte[] contentBytes = message.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(contentBytes.length));
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(contentBytes);
                    // Reading the response code completes the request; the code itself is only
                    // logged.
                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "response code" + responseCode);
                }
                catch (IOException ex){
                    Log.e(TAG, ex.getMessage());
                }
            }
        });
    }

    /**
     * Reads the whole token file as one JSON object, sets one key, writes the object back and then
     * queues registration with the merged set. Because the method is synchronized, two token
     * callbacks can't both read the old file and overwrite each other's key. Example: a file
     * holding {"jpushId":"a"} plus persistToken(ctx, MI_ID, "b") gives {"jpushId":"a","miId":"b"}.
     */
    public synchronized void persistToken(Context context, String type, String token) {
        File rootDirectory = DirectoryUtil.getPropertiesDirectory(context);
        File file = new File(rootDirectory, NGPush.TOKEN_PERSIST_FILE_NAME);
        try {
            JSONObject jsonObject = new JSONObject();
            // A missing file is created and starts from an empty object, so the first token
            // written becomes its only key.
            if (!file.exists()) {
                file.createNewFile();
            }
            else {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder builder = new StringBuilder();
                try {
                    String line = reader.readLine();
                    while (line != null) {
                        builder.append(line);
                        line = reader.readLine();
                    }
                }finally {
                    reader.close();
                }
                jsonObject = new JSONObject(builder.toString());
            }

            jsonObject.put(type, token);
            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(jsonObject.toString().getBytes());
            }finally {
                output.close();
            }
            // Every successful write triggers a registration attempt, which posts only once all
            // four ids are known.
            this.registerDeviceOnCloud(context, jsonObject);

        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the device record only when the Huawei, Baidu, JPush and Xiaomi ids are all available
     * and this app version hasn't been registered yet. On HTTP 200 the version is saved, so later
     * attempts for the same version return early. Any other status, or -1 from a failed
     * connection, leaves the version unsaved, so the next token update tries again.
     */
    public void registerDeviceOnCloud(final Context context, final JSONObject tokens) {
        this.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (REGISTER_LOCK) {
                        String huaweiId = null;
                        String baiduId = null;
                        String jpushId = null;
                        String miId = null;
                        if (tokens.has(HUAWEI_ID)) {
                            huaweiId = tokens.getString(HUAWEI_ID);
                        }
                        if (tokens.has(BAIDU_ID)) {
                            baiduId = tokens.getString(BAIDU_ID);
                        }
                        if (tokens.has(JPUSH_ID)) {
                            jpushId = tokens.getString(JPUSH_ID);
                        }
                        if (tokens.has(MI_ID)) {
                            miId = tokens.getString(MI_ID);
                        }

                        // When the file has no JPush key, the id is taken straight from the SDK.
                        if (jpushId == null) {
                            jpushId = JPushInterface.getRegistrationID(context);
                        }

                        // The presence rules differ: Huawei and Xiaomi ids only need their key to
                        // exist, while Baidu and JPush ids must also be non-empty.
                        boolean isHuaweiIdExist = huaweiId != null;
                        boolean isBaiduIdExist = baiduId != null && !baiduId.isEmpty();
                        boolean isJPushIdExist = jpushId != null && !jpushId.isEmpty();
                        boolean isMiIdExist = miId != null;
                        if (isHuaweiIdExist && isBaiduIdExist && isJPushIdExist && isMiIdExist) {
                            String deviceId = NGPushUtil.getDeviceUuid(context);
                            String registedVersion = NGPushUtil.getCloudRegistedVersion(context);
                            String currentVersion = NGPushUtil.getAppVersion(context);
                            if (registedVersion.equals(currentVersion)) {
                                return;
                            }
                            JSONObject params = new JSONObject();
                            params.put(HUAWEI_ID, huaweiId);
                            params.put(MI_ID, miId);
                            params.put(JPUSH_ID, jpushId);
                            // Only the second comma-separated field of the Baidu id is sent; for
                            // example, "x,y" is sent as "y".
                            if (!baiduId.isEmpty()) {
                                baiduId = baiduId.split(",")[1];
                            }
                            params.put(BAIDU_ID, baiduId);
                            params.put(DEVICE_ID, deviceId);
                            params.put("packageName", context.getPackageName());
                            JSONObject deviceInfos = NGDevice.getDeviceInfo(context);
                            // Every device-info field is copied into the request as a string
                            // value.
                            Iterator<String> keys = deviceInfos.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                params.put(key, deviceInfos.getString(key));
                            }

                            int statusCode = NGPush.this.httpPost(REGISTER_DEVICE_URL, params);
                            if (statusCode == HttpURLConnection.HTTP_OK){
                                NGPushUtil.setCloudRegistedVersion(context, currentVersion);
                            }
                        }
                    }
                }
                catch (PackageManager.NameNotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports the result of the last auto-launch probe. The probe sets the status to UNKNOWN and
     * broadcasts, and if the receiver gets that broadcast, onAutoLaunch sets the status to ON. A
     * status still UNKNOWN here therefore means the broadcast wasn't received, and it is recorded
     * as OFF. The server is told only when the status differs from the last one reported.
     */
    private void checkAutoLaunchStatus(final Context context){
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                long autoLaunchActionSendAt = NGPushUtil.getAutoLaunchActionSendAt(context);
                if (autoLaunchActionSendAt == 0) {
                    // 尚未发送过广播，暂不处理
                    return;
                }
                String autoLaunchStatus = NGPushUtil.getAutoLaunchStatus(context);
                if ("UNKNOWN".equals(autoLaunchStatus)) {
                    autoLaunchStatus = "OFF";
                    NGPushUtil.setAutoLaunchStatus(context, "OFF");
                }
                String lastAutoLaunchStatus = NGPushUtil.getLastAutoLaunchStatus(context);
                if (lastAutoLaunchStatus.equals(autoLaunchStatus)) {
                    // 状态未改变，无需处理
                    return;
                }

                JSONObject params = new JSONObject();
                try {
                    params.put("autoLaunch", autoLaunchStatus);
                    String deviceId = NGPushUtil.getDeviceUuid(context);
                    params.put(DEVICE_ID, deviceId);

                    int statusCode = httpPost(AUTO_LAUNCH_URL, params);
                    // If the post fails, the old last status stays, so the same change is reported
                    // again on the next init.
                    if (statusCode == HttpURLConnection.HTTP_OK){
                        NGPushUtil.setLastAutoLaunchStatus(context, autoLaunchStatus);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * NGPushMessageReceiver calls this when the auto-launch broadcast arrives. Marking ON is what
     * lets the next check see that the probe was received.
     */
    public void onAutoLaunch(Context context) {
        Log.d("NGPUSH", "On AUTO Launch");
        NGPushUtil.setAutoLaunchStatus(context, "ON");
    }

    /**
     * While the status is UNKNOWN, every call resends the probe. Otherwise the probe is resent
     * only when more than two days have passed since the last send. Example: sent at t and called
     * at t + 172,800,001 ms, it resends; at exactly t + 172,800,000 it does not.
     */
    public void sendAutoLaunchAction(Context context) {
        String autoLaunchStatus = NGPushUtil.getAutoLaunchStatus(context);
        if ("UNKNOWN".equals(autoLaunchStatus)) {
            this.sendBroadcastIntent(context);
            return;
        }

        // 上次状态已确定
        long currentTime = System.currentTimeMillis();
        long sendActionAt = NGPushUtil.getAutoLaunchActionSendAt(context);
        // 根据与上次发送广播的时间差值重发广播
        if ((currentTime - sendActionAt) > TWO_DAY_IN_MIL_SEC) {
            // 超过2天发送广播
            NGPushUtil.setLastAutoLaunchStatus(context, autoLaunchStatus);
            // The resolved value is kept as the last reported status, and the status is reset so
            // that only a fresh onAutoLaunch can turn it back to ON.
            NGPushUtil.setAutoLaunchStatus(context, "UNKNOWN");
            this.sendBroadcastIntent(context);
        }
    }

    /**
     * Stores the send time after broadcasting. checkAutoLaunchStatus and the two-day resend rule
     * both read it.
     */
    private void sendBroadcastIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(NGPush.AUTO_LAUNCH_ACTION);
        context.sendBroadcast(intent);
        NGPushUtil.setAutoLaunchActionSendAt(context, System.currentTimeMillis());
    }

    /**
     * Stores the id and returns true when it hasn't been seen before, and returns false for a
     * duplicate. It reopens the database if destroy closed it. It shares this instance's lock with
     * the lookup and cleanDB, so another insert can't come between the check and the insert.
     */
    public synchronized boolean insertMessageId(Context context, final String messageId, final long timestamp) {
        if (this.pushDBHelper == null || this.writableDB == null || this.readableDB == null) {
            this.initDB(context);
        }
        List<String> record = findRecordByMessageId(messageId);
        boolean result = true;
        if (record.size() > 0) {
            // 消息已经存在
            Log.i("NGPUSH", "消息已经存在");
            result = false;
        } else {
            ContentValues values = new ContentValues();
            values.put(NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID, messageId);
            values.put(NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP, timestamp);
            writableDB.insert(NGPushDBSchema.MessageEntry.TABLE_NAME, null, values);

            // Each insert queues the removal of ids more than two days older than this message's
            // timestamp, so the table stays small while recent duplicates are still caught.
            this.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    NGPush.this.cleanDB(timestamp);
                }
            });
        }

        return result;
    }

    /**
     * Sent once per app version: the version is stored only after HTTP 200, so a failed post is
     * tried again on the next init. The report gives the two Huawei package flags, the miui flag,
     * and autoLaunch starting as UNKNOWN. If the app version can't be read, nothing is sent.
     */
    private void sendMobileEnvironmentInfo(final Context context) {
        try {
            final String currentVersion = NGPushUtil.getAppVersion(context);
            String sendVersion = NGPushUtil.getEnvironmentVersion(context);
            if (sendVersion.equals(currentVersion)) {
                return;
            }

            final String deviceId = NGPushUtil.getDeviceUuid(context);
            this.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    List<NGPushUtil.InstalledAppInfo> apps = NGPushUtil.listInstalledApp(context);
                    boolean hwMobileService = false;
                    boolean hwFramework = false;
                    for (NGPushUtil.InstalledAppInfo app : apps) {
                        String packageName = app.getPackageName();
                        if (NGPush.HW_FRAMEWORK_PACKAGE_NAME.equals(packageName)) {
                            hwFramework = true;
                        }
                        if (NGPush.HW_MOBILE_SERVICES_PACKAGE_NAME.equals(packageName)) {
                            hwMobileService = true;
                        }
                    }

                    boolean isMiui = "miui".equalsIgnoreCase(NGDevice.getSystem());
                    JSONObject params = new JSONObject();
                    try {
                        params.put("hwFramework", hwFramework);
                        params.put("hwMobileService", hwMobileService);
                        params.put("miui", isMiui);
                        params.put(DEVICE_ID, deviceId);
                        params.put("autoLaunch", "UNKNOWN");
                        int statusCode = NGPush.this.httpPost(ENVIRONMENT_URL, params);
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            NGPushUtil.setEnvironmentVersion(context, currentVersion);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns every stored row whose id matches, newest first; the caller only tests whether the
     * list is empty. The id is passed as a bound argument rather than spliced into the SQL text.
     */
    private synchronized List<String> findRecordByMessageId(String messageId) {
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID
        };

        // Filter results WHERE message_id = messageId
        String selection = NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID + " = ?";
        String[] selectionArgs = { messageId };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP + " DESC";

        List<String> messageIds = new ArrayList<String>();

        Cursor cursor = readableDB.query(
                NGPushDBSchema.MessageEntry.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );

        while(cursor.moveToNext()) {
            String foundMessageId = cursor.getString(cursor.getColumnIndexOrThrow(NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID));
            messageIds.add(foundMessageId);
        }
        cursor.close();
        return messageIds;
    }

    private synchronized void cleanDB(long timestamp) {
        // Negative timestamps skip the cleanup. Otherwise rows below timestamp minus two days are
        // deleted; for example, timestamp 1,000,000,000 removes rows below 827,200,000.
        if (timestamp < 0) {
            return;
        }

        // Define 'where' part of query.
        String selection = NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP + " < ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(timestamp - TWO_DAY_IN_MIL_SEC) };
        // Issue SQL statement.
        writableDB.delete(NGPushDBSchema.MessageEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Posts the JSON body synchronously and returns the HTTP status, or -1 if the connection or
     * the write fails. Callers treat anything but 200 as not sent. Every caller runs it on a pool
     * thread, which Android requires for network I/O.
     */
    private int httpPost(String uri, JSONObject params) {
        int statusCode = -1;
        try {
            byte[] contentBytes = params.toString().getBytes("UTF-8");
            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(contentBytes.length));
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.getOutputStream().write(contentBytes);
            statusCode = conn.getResponseCode();

        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return statusCode;
    }
}
