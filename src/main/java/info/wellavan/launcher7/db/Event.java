/*
 * Reads calendar event instances from the calendar content provider into a list the caller owns,
 * and orders events by start, end and title. The provider root depends on the API level, and the
 * visibility column is visible from level 14 and selected before it. Before each row, loading
 * checks a shared sequence counter, so a newer request can cancel an older one partway through the
 * read.
 */
package info.wellavan.launcher7.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import info.wellavan.launcher7.tiles.CalendarTile;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * a calendar event instance
 */
public class Event implements Comparable<Event> {

  private static final String[] PROJECTION = { "title", "eventLocation", "allDay", "begin", "end" };

  public CharSequence title;
  public CharSequence location;
  public boolean allDay;
  public long startMillis;
  public long endMillis;

  /**
   * fills events with the instances of the visible calendars from start to start plus days,
   * ordered by start; stops when requestId is no longer sequenceNumber
   */
  public static void loadEvents(Context context, ArrayList<Event> events, long start, int days,
      int requestId, AtomicInteger sequenceNumber) {
    events.clear();
    String base = Build.VERSION.SDK_INT >= 8 ? CalendarTile.BASE_CALENDAR_URI_2_2
        : CalendarTile.BASE_CALENDAR_URI_PRE_2_2;
    // The window end is start plus whole days in long arithmetic; for days 7 it is start +
    // 604800000 ms.
    Uri uri = Uri.parse(base + "/instances/when/" + start + "/" + (start + days * DateUtils.DAY_IN_MILLIS));
    String visible = Build.VERSION.SDK_INT >= 14 ? "visible=1" : "selected=1";
    Cursor c = context.getContentResolver().query(uri, PROJECTION, visible, null, "begin ASC, end ASC, title ASC");
    if (c == null) {
      return;
    }
    try {
      // When the request is superseded, the list may hold only the first part of the range.
      while (requestId == sequenceNumber.get() && c.moveToNext()) {
        Event e = new Event();
        e.title = c.getString(0);
        e.location = c.getString(1);
        e.allDay = c.getInt(2) != 0;
        e.startMillis = c.getLong(3);
        e.endMillis = c.getLong(4);
        events.add(e);
      }
    } finally {
      c.close();
    }
  }

  /** by start, end and title; 0 for the same event */
  public int compareTo(Event other) {
    if (startMillis != other.startMillis) {
      return startMillis < other.startMillis ? -1 : 1;
    }
    if (endMillis != other.endMillis) {
      return endMillis < other.endMillis ? -1 : 1;
    }
    // A null title compares as the text "null".
    return String.valueOf(title).compareTo(String.valueOf(other.title));
  }
}
