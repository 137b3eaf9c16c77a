/*
 * Maps a folder Uri to a java.io.File and wraps every file it reaches in the same class, so
 * browsing with listChildren and child and opening with getUri all work on plain file paths.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * A folder tree the user picked, read through java.io.File. A file: Uri names the path itself; a
 * document tree Uri ("primary:Pictures/deck") names a path on the primary external storage.
 */
public class RemoteFile {

  private final File file;

  private RemoteFile(File file) {
    this.file = file;
  }

  public static RemoteFile fromUri(Context context, Uri treeUri) {
    if ("file".equals(treeUri.getScheme())) return new RemoteFile(new File(treeUri.getPath()));
    // The path is the document id's text after the first ':'; an id with no ':' gives indexOf -1,
    // so substring(0) keeps the whole id.
    String id = DocumentsContract.getTreeDocumentId(treeUri);
    String path = id.substring(id.indexOf(':') + 1);
    return new RemoteFile(new File(Environment.getExternalStorageDirectory(), path));
  }

  public String getName() {
    return file.getName();
  }

  public boolean exists() {
    return file.exists();
  }

  /** The entries of this folder, or null when it cannot be listed. */
  public RemoteFile[] listChildren() {
    // listFiles gives null for a path that is not a folder or cannot be read, and that null is
    // passed on as is rather than as an empty array.
    File[] files = file.listFiles();
    if (files == null) return null;
    RemoteFile[] out = new RemoteFile[files.length];
    for (int i = 0; i < files.length; i++) out[i] = new RemoteFile(files[i]);
    return out;
  }

  /** The entry called name, or null when there is none. */
  public RemoteFile child(String name) {
    // Only an entry that exists gets wrapped; a missing name gives null, not a file to create.
    File f = new File(file, name);
    return f.exists() ? new RemoteFile(f) : null;
  }

  /** A Uri that ContentResolver.openInputStream opens. */
  public Uri getUri() {
    return Uri.fromFile(file);
  }
}
