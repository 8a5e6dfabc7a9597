package com.raldefen.unity.lwp.note;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.raldefen.unity.lwp.LiveWallpaperManager;

public class NoteJobService extends JobService {

  @Override
  public boolean onStartJob(JobParameters params) {
    int id = params.getExtras().getInt("id");
    LiveWallpaperManager.getInstance().AlertNote(id);
    // The note is raised before this returns, so the job is already finished.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }
}
