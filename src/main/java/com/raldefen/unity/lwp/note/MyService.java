/*
 * Turns an alarm start into a visible reminder: it builds an intent for PopActivity from the
 * start's "type" and "tips", then shows it as a full-screen notification while the keyguard is up,
 * or starts the activity directly otherwise. A wake lock from NotiUtils is taken in onCreate and
 * released in onDestroy, and the service stops itself three seconds after each start.
 */
package com.raldefen.unity.lwp.note;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.raldefen.unity.lwp.LiveWallpaperManager;
import com.raldefen.unity.lwp.activity.PopActivity;
import com.safedk.android.utils.Logger;

public class MyService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        NotiUtils.getInstance(MyService.this).acquireLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("qqqq", "onStartCommand: ");
        // A sticky restart after the process was killed brings no intent and nothing to show.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent popIntent = new Intent(getApplicationContext(), PopActivity.class);
        // The starting intent must carry extras with "type" and "tips". Null extras would throw
        // here.
        popIntent.putExtra("type", intent.getExtras().getInt("type"));
        popIntent.putExtra("tips", intent.getExtras().getString("tips"));
        popIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Log.e("qqqq", "Lock");
            // While locked, the reminder goes through startForeground with a full-screen intent;
            // the notification title is the app's label and its text is the tips.
            NotiUtils.getInstance(LiveWallpaperManager.getInstance().getContext()).sendNotificationFullScreen(getApplicationInfo().loadLabel(getPackageManager()).toString(), popIntent.getStringExtra("tips"), this, popIntent);
        } else {
            Log.e("qqqq", "UnLock");
            safedkStartActivity(MyService.this, popIntent);
        }
        // stopSelf runs 3000 ms after this start on the main thread, which leads to onDestroy and
        // the wake lock release.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 3000);
        return super.onStartCommand(popIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotiUtils.getInstance(MyService.this).releaseLock();
    }

    /**
     * Logs the call through Logger, then starts the activity from the given service; a null intent
     * is ignored.
     */
    public static void safedkStartActivity(MyService myService, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/raldefen/unity/lwp/note/MyService;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        myService.startActivity(intent);
    }
}
