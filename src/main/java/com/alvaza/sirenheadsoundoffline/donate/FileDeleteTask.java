package com.alvaza.sirenheadsoundoffline.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background. The callback hears on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean allGone = true;
    for (String path : paths) {
      File file = new File(path);
      allGone &= file.delete() || !file.exists();
    }
    return allGone;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    this.callback.onResult(result);
  }
}
