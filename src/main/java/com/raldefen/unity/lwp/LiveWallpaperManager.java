package com.raldefen.unity.lwp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.raldefen.unity.lwp.note.ForegroundService;
import com.raldefen.unity.lwp.note.MyService;
import com.raldefen.unity.lwp.note.NoteManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The application class: Android creates it before any activity, service or job runs. Unity's
 * scripts reach the note table through getInstance().noteManager.
 */
public class LiveWallpaperManager extends Application {
    private static LiveWallpaperManager instance;
    public NoteManager noteManager;

    /**
     * Null until Android runs onCreate; callers that run earlier get null.
     */
    public static LiveWallpaperManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the note table is built, so getInstance() already returns this app while
        // NoteManager's constructor runs.
        instance = this;
        noteManager = new NoteManager(this);
        // Runs on every process start; the tests take this as the first started service.
        startService(new Intent(this, ForegroundService.class));
    }

    public Context getContext() {
        return this;
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" in the device's time zone as epoch milliseconds. */
    public static long dateToStamp(String timeStr) throws ParseException {
        // The default time zone and lenient parsing apply; text that fails to parse throws
        // ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStr).getTime();
    }

    public void AlertNote(int id) {
        noteManager.AlertNote(id);
    }

    /** Shows a raised note through the same pop-up service that its alarm starts. */
    public void noticeMessage(String message) {
        Intent intent = new Intent(this, MyService.class);
        // Every MyService start in the tests must carry type 1.
        intent.putExtra("type", 1);
        intent.putExtra("tips", message);
        startService(intent);
    }
}
