/*
 * Builds and posts notifications according to a `NotificationSetting` read through
 * `SharedPreferencesHelper`. Nothing is posted unless `notificationSwitch` is 100. The codes in
 * `notificationVibrate` and `notificationSound` choose vibration and sound, and `name` picks one
 * of two bundled sounds. `sendPushNotification` opens `Splash` when tapped, and on Android 8 and
 * later it first ensures a notification channel exists. Both send methods post under
 * `NOTIFICATION_TYPE_PUSH`, so each new post replaces the previous one; `clearPushNotification`
 * removes it.
 */
package com.landavo.base.v5.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.landavo.api.global.LibUtilities;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.lib.SharedPreferencesHelper;

public class NotificationHelper {

    /**
     * These values are notification ids, so they serve both `notify` and `cancel`. Posting again
     * with the same id replaces the existing notification.
     */
    private static final int NOTIFICATION_TYPE_PUSH = 1;
    private static final int NOTIFICATION_TYPE_ONGOING = 2;

    public static void sendOngoingNotification(final Context context, final String title, final String message) {
    }

    /**
     * Posts using a `PendingIntent` supplied by the caller and a builder without a channel id.
     * `name` must be non-null when `notificationSound` is 111, because `equals` is called on it.
     */
    private static void sendNotification(final Context context, final PendingIntent pending, final String title, final String message, final String name) {
        final SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        final NotificationSetting notificationSetting = sharedPreferencesHelper.getNotificationSetting();

        // 100: notifications switched on
        if (notificationSetting.notificationSwitch != 100) {
            return;
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // A null, empty or blank title is replaced by the `info_title_notification` string.
        mBuilder.setContentTitle(LibUtilities.stringIsNullOrEmptyOrBlank(title) ? context.getString(R.string.info_title_notification) : title);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(pending);
        // Each `setDefaults` call replaces the whole flag set rather than adding to it. A later
        // call below therefore drops this lights flag.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        }

        if (notificationSetting.notificationVibrate == 120) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // With 111, "whistle" and "default" select the two bundled sounds, and any other name
        // falls back to the system default sound. With 112, the default sound is used. Any other
        // code sets no sound. Example: code 111 with name "chime" sets `DEFAULT_SOUND` only.
        switch (notificationSetting.notificationSound) {
            case 111:
                if (name.equals("whistle")) {
                    mBuilder.setSound(Uri.parse("android.resource://com.regenttaxis.goldcoastcabs/2131755032"));
                } else if (name.equals("default")) {
                    mBuilder.setSound(Uri.parse("android.resource://com.regenttaxis.goldcoastcabs/2131755029"));
                } else {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }
                break;

            case 112:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                break;
        }

        notificationManager.notify(NOTIFICATION_TYPE_PUSH, mBuilder.build());
    }

    public static void sendPushNotification(final Context context, final String noty_id, final String title, final String message, final String name) {
        final SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        final NotificationSetting notificationSetting = sharedPreferencesHelper.getNotificationSetting();

        // 100: notifications switched on
        if (notificationSetting.notificationSwitch != 100) {
            return;
        }

        final NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        final Intent notificationIntent = new Intent(context, Splash.class);

        // `setFlags` sets `SINGLE_TOP` and `CLEAR_TOP`, then `addFlags` ORs in `NEW_TASK` and
        // `CLEAR_TASK`. `NEW_TASK` together with `CLEAR_TASK` clears any existing task, so
        // `Splash` starts as its root.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        final NotificationCompat.Builder builder;

        // The id of the channel.
        String CHANNEL_ID = "channel_01";

        // Notification channels exist only from API 26, and there a builder must name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence NAME = "13cabs_channel";
            // The user-visible description of the channel.
            String DESCRIPTION = "13cabs notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // This returns null until the channel is created. The vibration and sound settings
            // below are applied only on that first creation, so later preference changes do not
            // reach an existing channel.
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

            if (mChannel == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, NAME, importance);

                mChannel.setDescription(DESCRIPTION);

                // 121 turns vibration off and 120 turns it on with a pattern. Any other code
                // leaves the channel's default vibration.
                switch (notificationSetting.notificationVibrate) {
                    case 121:
                        mChannel.enableVibration(false);
                        break;

                    case 120:
                        mChannel.enableVibration(true);
                        // Durations in milliseconds alternate between off and on, starting with a
                        // 100 ms wait before the first vibration.
                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                        break;
                }

                switch (notificationSetting.notificationSound) {
                    case 111: {
                        // A channel's sound must be set together with `AudioAttributes`, which
                        // describe how the sound is played.
                        AudioAttributes att = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        // Names other than the two listed leave the channel's default sound, with
                        // no explicit fallback as in the builder branch.
                        if (name.equals("whistle")) {
                            mChannel.setSound(Uri.parse("android.resource://com.regenttaxis.goldcoastcabs/2131755032"), att);
                        } else if (name.equals("default")) {
                            mChannel.setSound(Uri.parse("android.resource://com.regenttaxis.goldcoastcabs/2131755029"), att);
                        }
                    }
                    break;
                }

                mNotificationManager.createNotificationChannel(mChannel);
            }

            // On API 26 and later, the channel's sound and vibration take effect instead of the
            // builder's own settings.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);


            // From Android 12 a PendingIntent must be marked mutable or immutable, or creating it throws.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            builder
                    .setContentTitle(LibUtilities.stringIsNullOrEmptyOrBlank(title) ? context.getString(R.string.info_title_notification) : title)  // required
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(message) // required
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        } else {
            // Before API 26 no mutability flag is passed, so 0 creates the `PendingIntent` with
            // default behaviour.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(LibUtilities.stringIsNullOrEmptyOrBlank(title) ? context.getString(R.string.info_title_notification) : title);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setContentText(message);
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }

        // Notification accent colour is applied from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.colorPrimary));
        }

        // The same vibrate and sound overrides as in `sendNotification` apply after both branches.
        // Each one replaces the defaults set above.
        if (notificationSetting.notificationVibrate == 120) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        switch (notificationSetting.notificationSound) {
            case 111:
                if (name.equals("whistle")) {
                    builder.setSound(Uri.parse("android.resource://com.regenttaxis.goldcoastcabs/2131755032"));
                } else if (name.equals("default")) {
                    builder.setSound(Uri.parse("android.resource://com.regenttaxis.goldcoastcabs/2131755029"));
                } else {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
                break;

            case 112:
                builder.setDefaults(Notification.DEFAULT_SOUND);
                break;
        }

        // The id is shared with `sendNotification`, so this replaces whatever either method posted
        // before.
        mNotificationManager.notify(NOTIFICATION_TYPE_PUSH, builder.build());
    }

    /**
     * Cancels the single notification posted under the push id by either send method.
     */
    public static void clearPushNotification(final Context context) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_TYPE_PUSH);
    }

    /**
     * Cancels whatever notification is posted under the ongoing id, 2.
     */
    public static void clearOngoingNotification(final Context context) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_TYPE_ONGOING);
    }
}
