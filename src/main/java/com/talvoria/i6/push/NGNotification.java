/*
 * Builds and shows push notifications. buildNotification sets the title and text, uses the app's
 * "icon" drawable, picks sound and light defaults, and attaches a tap action that opens netcall.
 * showNotification then raises the shared count in Server, applies it as the launcher badge and
 * posts the notification under getNotificationId().
 */
package com.talvoria.i6.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.talvoria.cordova.server.Server;
import com.talvoria.i6.netcall;

import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.JSConfigInfo;

public class NGNotification {
    /**
     * Every notification is posted with this one id, so each new one replaces the previous one in
     * the shade unless a subclass overrides getNotificationId.
     */
    private static int NOTIFICATION_ID = 1001;
    private Random random = new Random();
    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public Notification.Builder buildNotification(Context context, String title, String content, int soundType) {
        int iconResId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Notification.Builder notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setSmallIcon(iconResId)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setOngoing(false);

        // soundType 1 sets no defaults at all. Any other value reads the "voice" setting: "1" or
        // empty adds sound and lights, and anything else adds lights only.
        if (soundType != 1) {
            String voice = JSConfigInfo.getKeyValue(context, "voice");

            if ("1".equals(voice) || voice.equals("")) {
                notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }
            else {
                notification.setDefaults(Notification.DEFAULT_LIGHTS);
            }
        }

        setClickEvent(context, notification);

        return notification;
    }

    protected Notification.Builder setClickEvent(Context context, Notification.Builder notification) {
        Intent intent = new Intent(context, netcall.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // A random request code makes this PendingIntent unlikely to match an earlier one, and
        // FLAG_CANCEL_CURRENT replaces any existing match.
        int requestCode = new Random().nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                requestCode,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return notification.setContentIntent(contentIntent);
    }

    public void showNotification(Context context, Notification.Builder notificationBuilder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 接入角标
        int number = Server.getCount() + 1;
        Server.setCount(number);
        Notification notification = null;
        int id = this.getNotificationId();
        // The count is raised on every call, but the badge is applied only on API 16 and up. Older
        // versions build the notification with the deprecated getNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.getNotification();
            manager.notify(id, notification);
        } else {
            notification = notificationBuilder.build();
            ShortcutBadger.applyCount(context, number);
            manager.notify(id, notification);
        }
    }
}
