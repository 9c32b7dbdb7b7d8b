/*
 * Exposes files from the app's cache/app-updates folder through a content URI, for reading only.
 * openFile maps a URI with exactly one path segment to the file of that name directly inside the
 * folder and opens it read-only. Every write method throws, and query returns no cursor.
 */
package ru.valviza.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves AppUpdater's verified APKs, content://<package>.updates/<cache name>, read-only from the
 * cache/app-updates folder to the system installer that AppUpdater grants the URI to.
 */
public final class UpdateFileProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    // There is nothing to set up, because each openFile call looks up the cache folder through
    // getContext.
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    List<String> path = uri.getPathSegments();
    // Any mode other than "r", such as "w" or "rw", and any URI with zero or several path segments
    // is refused as if the file were missing.
    if (!"r".equals(mode) || path.size() != 1) throw new FileNotFoundException(uri.toString());
    File file = new File(new File(getContext().getCacheDir(), "app-updates"), path.get(0));
    // A name that matches no file, or that names a folder, also gives FileNotFoundException.
    if (!file.isFile()) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Read-only");
  }
}
