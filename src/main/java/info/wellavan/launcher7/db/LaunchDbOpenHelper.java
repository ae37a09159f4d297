/*
 * Creates and migrates the SQLite database that holds the launcher's tiles, settings, calendar
 * links and widgets, and copies the older preference-based settings into it. The framework runs
 * onCreate for a new database and onUpgrade when the stored version is lower than DB_VERSION. Both
 * paths that create the settings1 table then call convertSettings, which needs the settings1,
 * calendar and tiles tables to exist because it inserts one settings row and reads tile ids. Later
 * upgrades only add settings1 columns with ALTER TABLE.
 */
package info.wellavan.launcher7.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

public class LaunchDbOpenHelper extends SQLiteOpenHelper {

  /**
   * Database file name; TileExporterV2 and TileImporterV2 pass it to getDatabasePath to copy the
   * database into and out of backups.
   */
  public final static String DB_NAME = "tiledb";
  /**
   * Stored in the database file; raising it makes the framework call onUpgrade with the new value
   * on the next open.
   */
  private static final int DB_VERSION = 43;
  public final static String TILE_TABLE_NAME = "tiles";
  public final static String SETTINGS1_TABLE_NAME = "settings1";
  public final static String CALENDAR_TABLE = "calendar";
  public final static String WIDGET_TABLE = "widgets";
  /**
   * Kept so convertSettings can reach the default SharedPreferences while the database is being
   * created or upgraded.
   */
  private Context context;
  
  public LaunchDbOpenHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    //wir haben eine neue Datenbank, also: Tabelle anlegen...
    db.execSQL("create table "+TILE_TABLE_NAME+" (id integer primary key autoincrement,x integer, y integer, tiletype integer,title text,stockicon integer,appname text,pkgname text,iconuri text)");
    // settings1 gets its full column set up front, including drawer_type, rotation and overscroll,
    // which convertSettings fills with 0.
    db.execSQL("create table "+SETTINGS1_TABLE_NAME+" (id integer primary key autoincrement,background text,theme integer,notifys text,anim text,statusbar text,drawer_type integer,rotation integer,overscroll integer)");
    db.execSQL("create table "+CALENDAR_TABLE+" (tile_id integer,calendar_id integer)");
    db.execSQL("create table "+WIDGET_TABLE+" (tile_id integer,widget_id integer,bkg text)");
    // Must run after all four tables exist, since it inserts into settings1 and calendar and
    // queries tiles; on a new database tiles is empty, so only the settings row is written.
    convertSettings(db);
  }

  /**
   * Dispatches on oldVersion and then on newVersion; since the constructor passes DB_VERSION 43,
   * only the newVersion==43 branches run for this build, and a version pair with no matching
   * branch leaves the schema as it is.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Databases older than 38 have no settings1, calendar or widgets tables, so each branch
    // creates them with the settings1 columns of the target version and then converts the stored
    // preferences; tiles is not created here and must already exist for the query in
    // convertSettings.
    if (oldVersion<38) {
      if (newVersion==38) {
        db.execSQL("create table "+SETTINGS1_TABLE_NAME+" (id integer primary key autoincrement,background text,theme integer,notifys text,anim text,statusbar text)");
        db.execSQL("create table "+CALENDAR_TABLE+" (tile_id integer,calendar_id integer)");
        db.execSQL("create table "+WIDGET_TABLE+" (tile_id integer,widget_id integer,bkg text)");
        convertSettings(db);
      }
      if (newVersion==39) {
        db.execSQL("create table "+SETTINGS1_TABLE_NAME+" (id integer primary key autoincrement,background text,theme integer,notifys text,anim text,statusbar text,drawer_type integer)");
        db.execSQL("create table "+CALENDAR_TABLE+" (tile_id integer,calendar_id integer)");
        db.execSQL("create table "+WIDGET_TABLE+" (tile_id integer,widget_id integer,bkg text)");
        convertSettings(db);
      }
      if (newVersion==40) {
        db.execSQL("create table "+SETTINGS1_TABLE_NAME+" (id integer primary key autoincrement,background text,theme integer,notifys text,anim text,statusbar text,drawer_type integer,rotation integer)");
        db.execSQL("create table "+CALENDAR_TABLE+" (tile_id integer,calendar_id integer)");
        db.execSQL("create table "+WIDGET_TABLE+" (tile_id integer,widget_id integer,bkg text)");
        convertSettings(db);
      }
      if (newVersion==41) {
        db.execSQL("create table "+SETTINGS1_TABLE_NAME+" (id integer primary key autoincrement,background text,theme integer,notifys text,anim text,statusbar text,drawer_type integer,rotation integer,overscroll integer)");
        db.execSQL("create table "+CALENDAR_TABLE+" (tile_id integer,calendar_id integer)");
        db.execSQL("create table "+WIDGET_TABLE+" (tile_id integer,widget_id integer,bkg text)");
        convertSettings(db);
      }
      if (newVersion==43) {
        db.execSQL("create table "+SETTINGS1_TABLE_NAME+" (id integer primary key autoincrement,background text,theme integer,notifys text,anim text,statusbar text,drawer_type integer,rotation integer,overscroll integer)");
        db.execSQL("create table "+CALENDAR_TABLE+" (tile_id integer,calendar_id integer)");
        db.execSQL("create table "+WIDGET_TABLE+" (tile_id integer,widget_id integer,bkg text)");
        convertSettings(db);
      }
    } else
    if (oldVersion==38) {
      if (newVersion==39) {
        // Each ALTER sits in its own try, so a failing statement, for example for a column that
        // already exists, is only logged and the remaining statements and the upgrade still go on
        // instead of an exception leaving onUpgrade.
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column drawer_type integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
      if (newVersion==40) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column drawer_type integer,rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
      if (newVersion==41) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column drawer_type integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column overscroll integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
      // From 38 the three newer settings1 columns are added one statement at a time.
      if (newVersion==43) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column drawer_type integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column overscroll integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
    } else
    if (oldVersion==39) {
      if (newVersion==40) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
      if (newVersion==41) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column overscroll integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
      // From 39 drawer_type is already present, so only rotation and overscroll are added.
      if (newVersion==43) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column overscroll integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
    } else
    if (oldVersion==40) {
      if (newVersion==41) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column overscroll integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
      if (newVersion==43) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column overscroll integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
    } else
    if (oldVersion==41 || oldVersion==42) {
      if (newVersion==43) {
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column rotation integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
        try {
          db.execSQL("alter table "+SETTINGS1_TABLE_NAME+" add column overscroll integer");
        } catch (Exception e) {
          Log.e("gllauncher", "fux", e);
        }
      }
    }
  }
  
  /**
   * Builds one settings1 row from the default SharedPreferences, using a fixed default for any key
   * that is missing or stored under another type, then copies each calendar tile's calendar ids
   * from preferences into the calendar table. A failed insert does not throw:
   * SQLiteDatabase.insert returns -1, which is only logged.
   */
  private void convertSettings(SQLiteDatabase db) {
    //settings nach datenbank konvertieren...
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    ContentValues c = new ContentValues();
    try {
      // getString throws ClassCastException when the key holds a non-string value, so the catch
      // stores the same default instead of aborting the conversion.
      String value = prefs.getString("background", "#FF000000");
      c.put("background", value);
    } catch (Exception e) {
      c.put("background", "#FF000000");
    }
    try {
      // theme may have been saved as an int or as a colour string: getInt throws on a string, the
      // fallback then parses it, e.g. "#FF87C333" becomes 0xFF87C333, and an unparsable string
      // ends in the int default.
      c.put("theme", prefs.getInt("theme", 0xFF87C333));
    } catch (Exception e) {
      try {
        c.put("theme", Color.parseColor(prefs.getString("theme", "#FF87C333")));
      } catch (Exception e1) {
        c.put("theme", 0xFF87C333);
      }
    }
    try {
      String value = prefs.getString("show_notifys", "yes");
      c.put("notifys", value);
    } catch (Exception e) {
      c.put("notifys", "yes");
    }
    try {
      String value = prefs.getString("layout_anim", "fly");
      c.put("anim", value);
    } catch (Exception e) {
      c.put("anim", "fly");
    }
    try {
      String value = prefs.getString("statusbar", "on");
      c.put("statusbar", value);
    } catch (Exception e) {
      c.put("statusbar", "on");
    }
    // These columns have no preference counterpart and always start at 0.
    c.put("drawer_type", 0);
    c.put("rotation", 0);
    c.put("overscroll", 0);
    long id = db.insert(SETTINGS1_TABLE_NAME, null, c);
    Log.i("gllauncher", "dbconvert. "+id);
    //kalender-elemente konvertieren...
    Cursor cur = db.query(TILE_TABLE_NAME, new String[] { "id" }, "tiletype=9", null, null, null, null); 
    // Only tiles with tiletype 9 are read; each has a count under calendartile_<id>_count and its
    // ids under the 1-based keys calendartile_<id>_1 up to calendartile_<id>_<count>.
    if (cur!=null) {
      if (cur.moveToFirst()) {
        do {
          int tileId = cur.getInt(cur.getColumnIndex("id"));
          int count = prefs.getInt("calendartile_"+tileId+"_count",0);
          // A count below 0 or above 15 becomes 0, so that tile gets no rows; e.g. tile 5 with
          // count 2 inserts (5, calendartile_5_1) and (5, calendartile_5_2), and a missing id key
          // stores 0.
          if (count<0 || count>15) count = 0;
          for (int i=1; i<=count; i++) {
            long calId = prefs.getLong("calendartile_"+tileId+"_"+i,0);
            // c still holds the settings columns from the first insert, so it must be cleared
            // before each calendar row or those keys would go into the calendar insert.
            c.clear();
            c.put("tile_id", tileId);
            c.put("calendar_id", calId);
            db.insert(CALENDAR_TABLE, null, c);
            Log.i("gllauncher", "inserted cal "+tileId+" "+calId);
          }
        } while (cur.moveToNext());
      }
      cur.close();
    }
  }
}
