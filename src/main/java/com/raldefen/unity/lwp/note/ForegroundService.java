/*
 * Watches the note table once a second on a background thread and raises each note whose alert
 * time has come, while a partial wake lock keeps the CPU running. The first start command sets the
 * note manager's isServiceRun flag, starts the thread and takes the lock; destroying the service
 * clears the flag and releases the lock. The thread reads the flag before each pass, so clearing
 * it ends the loop after the current sleep and scan.
 */
package com.raldefen.unity.lwp.note;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.raldefen.unity.lwp.LiveWallpaperManager;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ForegroundService extends Service {

  private static final String TAG = ForegroundService.class.getSimpleName();
  private static final int NOTIFICATION_ID = android.os.Process.myPid();// 指定唯一的NotificationID
  private PowerManager.WakeLock wakeLock = null;

  @Override
  public IBinder onBind(Intent intent) {
    Log.i("NoteManager", "启动计时服务");
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("NoteManager", "开始计时进程");
    // A later start command finds the polling thread and the wake lock in place and starts neither
    // again.
    if(wakeLock!=null){
      return START_STICKY;
    }
    // The flag is set before the thread starts; the thread checks it first, and with the flag
    // still false it would stop at once.
    LiveWallpaperManager.getInstance().noteManager.isServiceRun = true;
    new Thread(mRunnable).start();

    PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
    wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,ForegroundService.class.getName());
    // Acquired with no timeout, so the lock stays held until onDestroy releases it.
    wakeLock.acquire();
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LiveWallpaperManager.getInstance().noteManager.isServiceRun = false;
    if(wakeLock!=null){
      wakeLock.release();
      wakeLock=null;
    }
  }


  // 开启线程
  Runnable mRunnable = new Runnable() {
    public void run() {
      while(true){
        try {
          while (LiveWallpaperManager.getInstance().noteManager.isServiceRun){
            Thread.sleep(1000);
            Log.i("NoteManager", "前台服务绑定线程运行开始");
            Hashtable<Integer, NoteData> dic = LiveWallpaperManager.getInstance().noteManager.noteDic;
            Enumeration<Integer> keys =  dic.keys();
            long current = new Date().getTime();
            Log.i("NoteManager", "开始检测间隔时间");

            while(keys.hasMoreElements()){
              int key = keys.nextElement();
              NoteData data = dic.get(key);
              // Notes already marked as alerted are skipped, so each note fires at most once from
              // this loop.
              // A note removed since the keys were read is gone from the table.
              if(data == null || data.isAlert){
                continue;
              }
              else{
                // Example: an alertTime 1,000 ms before now gives -1000, which fires; one 500 ms
                // ahead gives 500 and is checked again a second later.
                long duration = data.alertTime -current;
                Log.i("NoteManager", "检测间隔时间 " + data.id  + " "+ duration);
                if(duration <= 0) {
                  data.isAlert = true;
                  LiveWallpaperManager.getInstance().noteManager.AlertNote(data.id);
                }
              }
            }
            Log.i("NoteManager", "检测时间完成");

          }
          Log.i("NoteManager", "前台服务绑定线程运行结束");
          break;
        }catch (InterruptedException e){
          e.printStackTrace();
        }

      }
    }
  };



}
