/*
 * Wraps the alarm, power and notification services behind one lazily created instance that keeps
 * the application context. Notes are scheduled with exact wall-clock alarms chosen by Android
 * version and cancelled by their PendingIntent. MyService holds the instance's wake lock for its
 * lifetime and, on a locked screen, uses its full-screen notification, which also puts that
 * service in the foreground.
 */
package com.raldefen.unity.lwp.note;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.raldefen.unity.lwp.R;

public class NotiUtils {

    private static NotiUtils INSTANCE;

    private AlarmManager mAM;
    private PowerManager.WakeLock mNotiWakelock;

    private NotificationManager mNM;
    private Context mContext;

    private static final String CHANNEL_ID = "xll.Notifications";
    private static final String CHANNEL_NAME = "Alarm";

    private NotiUtils(Context context) {
        // The application context is kept so the long-lived instance does not hold the Activity or
        // Service passed in.
        mContext = context.getApplicationContext();
        mAM = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mNotiWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xll:NotiWakelock");
        mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    /**
     * The first caller's context builds the instance; later contexts are ignored.
     */
    public static NotiUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NotiUtils(context);
        }
        return INSTANCE;
    }

    public void acquireLock() {
        Log.e("xxxxxx", "======acquireServiceLock======");
        // The 120 s timeout lets the lock free itself if releaseLock is never reached.
        mNotiWakelock.acquire(120 * 1000L);
    }

    public void releaseLock() {
        Log.e("xxxxxx", "======releaseServiceLock======");
        // The timeout may already have freed the lock, and releasing a lock that is not held
        // throws.
        if (mNotiWakelock.isHeld()) {
            mNotiWakelock.release();
        }
    }


    /**
     * startTime is in epoch milliseconds. O and later use setAlarmClock, M and later an exact
     * RTC_WAKEUP alarm allowed during idle, and older versions a plain exact RTC_WAKEUP alarm.
     */
    public void setRTCAlarm(long startTime, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRTCAlarm26(startTime, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setRTCAlarm23(startTime, pi);
        } else {
            setRTCAlarm19(startTime, pi);
        }
    }

    public void removeRTCAlarm(PendingIntent pi) {
        // A note whose time had passed when it was set has no alarm, and cancel(null) throws.
        if (pi != null) {
            mAM.cancel(pi);
        }
    }


    public void sendNotificationFullScreen(String title, String content, Service service, Intent intent) {
        // Closes open system dialogs and clears this app's notifications before the new one is
        // shown.
        mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        mNM.cancelAll();
        // startForeground must be called on the service itself, so the caller passes it in; the
        // fixed id 8801 means each call updates the same notification.
        service.startForeground(8801, getChannelNotificationQ(title, content, intent));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setRTCAlarm26(long startTime, PendingIntent pi) {
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(startTime, null);
        mAM.setAlarmClock(info, pi);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void setRTCAlarm23(long startTime, PendingIntent pi) {
        mAM.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, pi);
    }

    private void setRTCAlarm19(long startTime, PendingIntent pi) {
        mAM.setExact(AlarmManager.RTC_WAKEUP, startTime, pi);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        mNM.createNotificationChannel(notificationChannel);
    }


    private Notification getChannelNotificationQ(String title, String content, Intent mIntent) {
        // The fixed request code 8802 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // replaces its extras with the latest intent's; it serves as both the tap and the
        // full-screen intent.
        PendingIntent pi = PendingIntent.getActivity(mContext, 8802, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);

        return builder.build();
    }
}
