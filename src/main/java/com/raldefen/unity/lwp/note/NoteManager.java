/*
 * Keeps reminders in a table keyed by id and gives each one whose time is still ahead an exact
 * alarm that starts MyService with the note's text. Adding, retiming, retexting and removing all
 * look the note up by id, and every one except adding does nothing when it is absent. The same
 * table and the isServiceRun flag are read by the polling thread in ForegroundService.
 */
package com.raldefen.unity.lwp.note;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raldefen.unity.lwp.LiveWallpaperManager;

import java.util.Hashtable;

public class NoteManager {

  Context context;

  public NoteManager(Context _ctx){
    context = _ctx;
  }

  boolean isServiceRun = false;
  public Hashtable<Integer,NoteData> noteDic = new Hashtable<>();


  public void AddNote(int _id, String _timeStr, String _alertStr){

    // A second add with an existing id is ignored, keeping the first note's time and text.
    NoteData des = noteDic.get(_id);
    if(des != null){
      Log.i("NoteManager", "重复添加计时器 " + _id);
      return;
    }
    NoteData noteData = new NoteData();
    noteData.id = _id;
    noteData.alertStr = _alertStr;
    // SetTime runs before AddJob because AddJob reads the durationTime and alertTime it sets.
    noteData.SetTime(_timeStr);

    noteDic.put(_id,noteData);
    AddJob(noteData);
    Log.i("NoteManager", "添加计时器完成 " + _id);

  }

  public void RemoveNote(int _id){
    NoteData des = noteDic.get(_id);
    if(des == null){
      return;
    }

    NotiUtils.getInstance(context).removeRTCAlarm(des.pendingIntent);
    noteDic.remove(_id);
    Log.i("NoteManager", "移除计时器完成 " + _id);
  }

  public void SetNoteTime(int _id, String timeStr){
    NoteData des = noteDic.get(_id);
    if(des == null){
      return;
    }
    des.SetTime(timeStr);
    Log.i("NoteManager", "重新设置计时器 " + _id);
    // The old alarm is cancelled after SetTime; AddJob then schedules the new time, or nothing if
    // it has passed.
    NotiUtils.getInstance(context).removeRTCAlarm(des.pendingIntent);
    AddJob(des);
  }

  public void SetAlertStr(int _id,String alertStr){
    NoteData des = noteDic.get(_id);
    if(des == null){
      return;
    }
    // Only the stored text changes; an alarm already set keeps the tips it was built with until
    // AddJob rebuilds it.
    des.alertStr = alertStr;
    Log.i("NoteManager", "修改提示文字 " + _id + " " + alertStr);
  }

  public void AlertNote(int _id){
    NoteData des = noteDic.get(_id);
    if(des == null){
      return;
    }
    Log.i("NoteManager", "弹出通知 " + _id + " " + des.alertStr);
    LiveWallpaperManager.getInstance().noticeMessage(des.alertStr);
  }

  void AddJob(NoteData _data){
    if(_data.durationTime <= 0) {
      return;
    }
    Log.e("qqqq", "AddJob:id-> " + _data.id);
    Intent intent = new Intent();
    intent.setClass(context, MyService.class);
    intent.putExtra("type", 1);
    intent.putExtra("tips", _data.alertStr);
    // The note's id is the request code, so each note has its own PendingIntent and alarm.
    _data.pendingIntent = PendingIntent.getService(context, _data.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotiUtils.getInstance(context).setRTCAlarm(_data.alertTime, _data.pendingIntent);
  }

}
