/*
 * Base class for writing text to a directory that holds a bounded number of files, where
 * subclasses choose the file names. Without a kept-open file, write rotates. When the directory
 * already holds maxFiles entries, it sorts them with the comparator, deletes the first, then opens
 * a new file named by createFileName. With keepOpen, the first file's writer is kept and every
 * later write appends to it, with no further rotation. Without keepOpen, each call opens, writes
 * and closes its own file.
 */
package com.velnetec.platform.performance.internal;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;

public abstract class FileStore {

  private final int maxFiles;
  private final Comparator<File> comparator;
  private final File directory;
  private final boolean keepOpen;
  /**
   * Set only when keepOpen is true; nothing here clears or closes it.
   */
  private WriterHandle openFile;

  public FileStore(File directory, int maxFiles, Comparator<File> comparator, boolean keepOpen) {
    this.maxFiles = maxFiles;
    this.comparator = comparator;
    this.directory = directory;
    this.keepOpen = keepOpen;
  }

  public File write(String line) {
    if (openFile != null) {
      try {
        openFile.writer.write(line);
        return openFile.file;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }

    if (directory == null) return null;
    if (directory.isDirectory()) {
      File[] files = directory.listFiles();
      // Counts every directory entry and removes only one per call.
      if (files != null && files.length >= maxFiles) {
        Arrays.sort(files, comparator);
        // If deletion fails, the file is only scheduled for removal at exit, and the directory
        // keeps its extra entry for now.
        if (!files[0].delete()) files[0].deleteOnExit();
      }
    } else {
      // Also returns null when the path exists as a plain file, since mkdirs then fails.
      if (!directory.mkdirs()) return null;
    }

    String filename = createFileName();
    Writer writer = null;
    File file = null;
    try {
      file = new File(FileStore.this.directory, filename);
      // Opened in append mode, so a reused file name adds to the existing file.
      writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
      writer.write(line);
      if (keepOpen) this.openFile = new WriterHandle(file, writer);
    } catch (Exception e) {
      Log.e("FileStore", "write fail", e);
      return null;
    } finally {
      // Closes the writer unless it was kept as openFile; after an exception openFile is still
      // null, so the stream is closed.
      if (this.openFile == null) closeQuietly(writer);
    }
    return file;
  }

  private void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
      // ignore
    }
  }

  public abstract String createFileName();

  /**
   * Pairs the kept file, returned by later writes, with its open writer.
   */
  private static class WriterHandle implements Closeable {

    File file;
    Writer writer;

    @Override public void close() throws IOException {
      if (writer != null) writer.close();
    }

    public WriterHandle(File file, Writer writer) {
      this.file = file;
      this.writer = writer;
    }
  }
}
