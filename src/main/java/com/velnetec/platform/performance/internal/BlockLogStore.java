/*
 * Stores block reports as log files named by local time and process id, keeping at most ten files
 * in the directory and closing each file after a single write.
 */
package com.velnetec.platform.performance.internal;

import android.annotation.SuppressLint;
import android.os.Process;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class BlockLogStore extends FileStore {

  public BlockLogStore(File directory) {
    // Files whose modification time lies farthest from now sort first, so FileStore deletes the
    // oldest; equal times compare as equal.
    super(directory, 10, new Comparator<File>() {
      @Override public int compare(File o1, File o2) {
        long now = System.currentTimeMillis();
        if (o1.lastModified() == o2.lastModified()) return 0;
        return Math.abs(now - o1.lastModified()) > Math.abs(now - o2.lastModified()) ? -1 : 1;
      }
    }, false);
  }

  @Override public String createFileName() {
    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    // Names look like yyyyMMddHHmmss_<pid>.log, so two reports from one process within the same
    // second share a name and are appended to one file.
    return String.format(Locale.US, "%s_%d.log", format.format(new Date(System.currentTimeMillis())), Process.myPid());
  }
}
