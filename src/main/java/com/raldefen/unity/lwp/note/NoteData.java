/*
 * Holds one reminder's id, text, schedule and alarm intent.
 */
package com.raldefen.unity.lwp.note;

import android.app.PendingIntent;

import com.raldefen.unity.lwp.LiveWallpaperManager;

import java.text.ParseException;
import java.util.Date;

public class NoteData {
    public int id;
    public String timeStr;
    public String alertStr;
    public PendingIntent pendingIntent;
    public boolean isAlert;
    public long durationTime;
    public long alertTime;
    /**
     * Parses the string into alertTime in milliseconds and sets durationTime to the time left; a
     * time not in the future marks the note as already alerted. If parsing fails, alertTime keeps
     * its previous value, 0 for a new note, which gives a negative duration.
     */
    public void SetTime(String _timeStr){
        timeStr = _timeStr;
        try {
            alertTime = LiveWallpaperManager.dateToStamp(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long current = new Date().getTime();
        durationTime = alertTime -current;
        if(durationTime > 0){
            isAlert = false;
        }
        else{
            isAlert = true;
        }
    }
}
