package info.wellavan.launcher7.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import info.wellavan.launcher7.prefs.NewLauncherSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TileExporterV2 {

  public static boolean export(Context ctx, String file, NewLauncherSettings.IPublishRestoreState publisher) {
    boolean result = false;
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      return result;
    }
    File sdcard = Environment.getExternalStorageDirectory();
    File folder = new File(sdcard.getPath()+"/Launcher7Backups");
    if (!folder.exists()) {
      // A failed mkdir is only logged; opening the output file then throws and the method returns
      // false.
      if (!folder.mkdir()) {
        Log.w("gllauncher", "mkdir failed");
      }
    }
    File outfile = new File(folder.getPath()+"/"+file+".backup");
    try {
      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outfile, false));
      zos.setComment("Backup for L7");
      zos.setLevel(8);
      zos.setMethod(ZipOutputStream.DEFLATED);
      int n = 0;
      // If listFiles returns null, reading its length throws and the catch returns false.
      File[] fls = ctx.getFilesDir().listFiles();
      int divisor = 1;
      // Dividing by the entry count plus one keeps file progress below 100 until the explicit 100
      // after the loop: 3 files publish 25, 50 and 75.
      if (fls.length>0) divisor = fls.length+1;
      for (File f : fls) {
        if (f.isDirectory()) continue;
        n++;
        publisher.publish(100*n/divisor);
        ZipEntry ze = new ZipEntry("files/"+f.getName());
        zos.putNextEntry(ze);
        Log.d("gllauncher","Storing "+f.getName());
        byte[] buf = new byte[1024];
        FileInputStream fis = new FileInputStream(f);
        int l = 0;
        while ((l = fis.read(buf))>0) {
          zos.write(buf,0,l);
        }
        fis.close();
        zos.closeEntry();
      }
      publisher.publish(100);
      Log.d("gllauncher","Storing database");
      File dbf = ctx.getDatabasePath(LaunchDbOpenHelper.DB_NAME);
      ZipEntry ze = new ZipEntry("db/"+dbf.getName());
      zos.putNextEntry(ze);
      byte[] buf = new byte[1024];
      FileInputStream fis = new FileInputStream(dbf);
      int l = 0;
      while ((l = fis.read(buf))>0) {
        zos.write(buf,0,l);
      }
      fis.close();
      zos.closeEntry();
      zos.close();
    } catch (Exception e) {
      Log.e("gllauncher", "Failed to write backup",e);
      return result;
    }
    result = true;
    return result;
  }
  
}
