/*
 * Shows a list dialog over one mutable folder, dir. Each call to show lists that folder, and
 * tapping a folder entry changes dir and calls show again, so every level opens a fresh dialog. A
 * tapped file, or in folder mode the folder open when OK is pressed, goes to the listener. Because
 * dir is kept, a later show starts in the folder last opened.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A dialog to pick a file or, in folder mode, a folder. It lists the current folder's entries,
 * with ".." on top to go up; tapping a folder opens it. In folder mode OK picks the open folder.
 * It starts in startDir, or in the external storage folder when startDir is null.
 */
public class FileChooser {

  public interface Listener {
    void onFileChosen(File file);
  }

  private final Activity activity;
  /**
   * The folder being listed; every folder tap replaces it, the ".." tap included.
   */
  private File dir;
  private boolean folderMode;
  private String title;
  private Listener listener;

  public FileChooser(Activity activity, File startDir) {
    this.activity = activity;
    dir = startDir != null ? startDir : Environment.getExternalStorageDirectory();
  }

  public void setFolderMode(boolean folderMode, String title) {
    this.folderMode = folderMode;
    this.title = title;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void show() {
    final ArrayList<File> entries = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    // The root has no parent, so it gets no ".." entry; entries and names are filled together so
    // that the click index fits both.
    if (dir.getParentFile() != null) {
      entries.add(dir.getParentFile());
      names.add("..");
    }
    // When the folder cannot be read, listFiles returns null and the dialog shows only "..".
    File[] files = dir.listFiles();
    if (files != null) {
      // Files compare by path name, so entries come in name order with folders and files mixed.
      Arrays.sort(files);
      for (File f : files) {
        // Folder mode hides files, so only folders can be opened or chosen.
        if (folderMode && !f.isDirectory()) continue;
        entries.add(f);
        names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
      }
    }
    AlertDialog.Builder b = new AlertDialog.Builder(activity);
    b.setTitle(title != null ? title + "\n" + dir.getPath() : dir.getPath());
    b.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        File f = entries.get(which);
        // ".." is a directory too, so going up takes the same branch as opening a subfolder.
        if (f.isDirectory()) {
          dir = f;
          show();
        } else if (listener != null) {
          // With no listener set, tapping a file only closes the list.
          listener.onFileChosen(f);
        }
      }
    });
    if (folderMode) {
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Hands back dir, the folder listed at the moment OK is pressed.
          if (listener != null) listener.onFileChosen(dir);
        }
      });
    }
    b.setNegativeButton(android.R.string.cancel, null);
    b.show();
  }
}
