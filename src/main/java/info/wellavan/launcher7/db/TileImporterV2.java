package info.wellavan.launcher7.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import info.wellavan.launcher7.prefs.NewLauncherSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TileImporterV2 {

  public static boolean importTiles(Context ctx, String file, NewLauncherSettings.IPublishRestoreState publisher) {
    boolean result = false;
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      return result;
    }
    File sdcard = Environment.getExternalStorageDirectory();
    File folder = new File(sdcard.getPath()+"/Launcher7Backups");
    File infile = new File(folder.getPath()+"/"+file+".backup");

    // Called before the database file is overwritten below.
    LaunchDb.getInstance(ctx).closeDb();
    File filesDir = ctx.getFilesDir();
    File dataDir = ctx.getDatabasePath(LaunchDbOpenHelper.DB_NAME);
    try {
      ZipFile zip = new ZipFile(infile);
      int n = 0;
      int count = 0;
      Enumeration<? extends ZipEntry> entries = zip.entries();
      do {
        // nextElement runs before hasMoreElements is checked, so an archive with no entries throws
        // here and the method returns false before anything is deleted.
        entries.nextElement();
        count++;
      } while (entries.hasMoreElements());
      if (count==0) count = 1;
      entries = zip.entries();
      //cleanup stored files only if we have a zip...:
      boolean cleaned = false;
      do {
        ZipEntry ze = entries.nextElement();
        n++;
        if (!cleaned) {
          cleanDatafiles(ctx);
          cleaned = true;
        }
        // n is counted before publishing, so 4 entries report 25, 50, 75 and 100.
        publisher.publish(100*n/count);
        String name = ze.getName();
        if (name.startsWith("files/")) {
          // only plain file names may be restored into the files dir
          if (name.substring(6).contains("/")) continue;
          // substring(6) drops the "files/" prefix: files/tiles.dat is written as tiles.dat in the
          // files directory, while files/a/b was skipped above.
          Log.d("gllauncher", "Restoring file:"+filesDir.getPath()+"/"+name.substring(6));
          OutputStream outs = new BufferedOutputStream(new FileOutputStream(filesDir.getPath()+"/"+name.substring(6),false));
          InputStream is = zip.getInputStream(ze);
          byte[] buf = new byte[1024];
          int l = 0;
          while ((l = is.read(buf))>0) {
            outs.write(buf, 0, l);
          }
          outs.close();
          is.close();
        } else if (name.startsWith("db/")) {
          Log.d("gllauncher", "Restoring db:"+name.substring(3));
          // Every db/ entry is written to the same database path whatever its name, so with
          // several such entries the last one wins.
          OutputStream outs = new BufferedOutputStream(new FileOutputStream(dataDir,false));
          InputStream is = zip.getInputStream(ze);
          byte[] buf = new byte[1024];
          int l = 0;
          while ((l = is.read(buf))>0) {
            outs.write(buf, 0, l);
          }
          outs.close();
          is.close();
        }
      } while (entries.hasMoreElements());
      zip.close();
    } catch (Exception e) {
      Log.e("gllauncher", "Failed to read backup", e);
      return result;
    }
    result = true;
    return result;
  }

  /**
   * Deletes each entry of the files directory; File.delete returns false, ignored here, for a
   * non-empty subdirectory, and a null listFiles result throws into the catch in importTiles.
   */
  static void cleanDatafiles(Context ctx) {
    //alle dateien löschen...
    File baseDir = ctx.getFilesDir();
    File[] files = baseDir.listFiles();
    for (File f : files) {
      f.delete();
    }
  }
}
