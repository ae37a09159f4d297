/*
 * Persists the list of hidden app components in a private file as a count followed by each
 * component in flattened string form, written and read with object streams. loadFilters returns
 * whatever could be read, so a missing or damaged file gives an empty or partial list. saveFilters
 * overwrites the whole file with the given list.
 */
package info.wellavan.launcher7.db;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * the applications hidden from the app list, kept in the private file "appfilter"
 */
public class AppFilter {

  private static final String FILE = "appfilter";

  public static List<ComponentName> loadFilters(Context c) {
    List<ComponentName> ret = new ArrayList<ComponentName>();
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new BufferedInputStream(c.openFileInput(FILE)));
      // The count written by saveFilters bounds the loop; a file that ends early throws, which
      // keeps the entries already read.
      int count = ois.readInt();
      for (int i = 0; i < count; i++) {
        ret.add(ComponentName.unflattenFromString(ois.readUTF()));
      }
    } catch (Exception e) {
      // nothing hidden yet
    } finally {
      if (ois != null) {
        try { ois.close(); } catch (Exception e) { }
      }
    }
    return ret;
  }

  public static void saveFilters(Context c, List<ComponentName> filters) {
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream(new BufferedOutputStream(c.openFileOutput(FILE, Context.MODE_PRIVATE)));
      oos.writeInt(filters.size());
      for (ComponentName cn : filters) {
        oos.writeUTF(cn.flattenToString());
      }
    } catch (Exception e) {
      Log.w("gllauncher", "Failed to save app filters", e);
    } finally {
      if (oos != null) {
        try { oos.close(); } catch (Exception e) { }
      }
    }
  }
}
