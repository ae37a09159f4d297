/*
 * Draws a calendar tile that shows upcoming events one at a time, with today's weekday and day
 * number in the bottom-right corner. draw delegates to super.draw and, once the parent is ready
 * and not mid-scroll, calls updateAnimation. That method reloads events at most every 5 seconds
 * and cycles through them with a fade-in, hold and fade-out state machine, setting recreateBitmap
 * so createTileBitmap redraws into a single reused background bitmap. init must run before any
 * drawing because it creates the paint, the time formatter and the canvas; the first constructor
 * leaves this to bind. permaRecycle frees the bitmap, and initBackground recreates it on demand.
 */
package info.wellavan.launcher7.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.Event;
import info.wellavan.launcher7.db.LaunchDb;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bitmap-based tile with Calendar appearance
 *
 */
public class CalendarTile extends Hub {
	/**
	 * Phases of event cycling: each fade lasts 750 ms and the hold lasts 10 s.
	 */
	private enum States {
		FADE_IN, HOLD, FADE_OUT,
	}
	public static final String BASE_CALENDAR_URI_2_2 = "content://com.android.calendar";
	public static final String BASE_CALENDAR_URI_PRE_2_2 = "content://calendar";
	
	/**
	 * Event currently drawn; when null, only the title and the date appear.
	 */
	private Event visibleEvent;
	private Paint sharedPaint;
	/**
	 * Reused Date objects that feed the time formatter, so a redraw allocates no new ones.
	 */
	private Date startDate = new Date();
	private Date endDate = new Date();
	private DateFormat timeFormatter;
	/**
	 * lastAccess is the time of the last event reload and throttles reloads to one per 5 s;
	 * stateTimer marks the start of the current phase.
	 */
	private long lastAccess, stateTimer;
	/**
	 * Bitmap that createTileBitmap redraws and returns each time; theCanvas draws into it.
	 */
	private Bitmap backgroundBmp;
	private Canvas theCanvas;
	private States currentState;
	/**
	 * events holds the subset of allEvents that are all-day or have not ended yet; allEvents is
	 * refilled by Event.loadEvents.
	 */
	private ArrayList<Event> events = new ArrayList<Event>();
	private ArrayList<Event> allEvents = new ArrayList<Event>();
	/**
	 * textAlpha (0–255) fades only the event lines; currentEvent indexes events.
	 */
	private int textAlpha = 0, currentEvent = 0;
	private String mAllDay = null, mTomorrow = null;
	/**
	 * Last millisecond of today (23:59:59.999); all-day events starting at or after it are
	 * labelled as tomorrow. It stays -1 until first computed.
	 */
	private long mTodayLastMs = -1;
	private boolean firstRun = true;
	/**
	 * Weekday and day number at the last event-less invalidate, so the tile is redrawn only when
	 * the date changes.
	 */
	private String oldDay ="", oldNbr = "";

	/**
	 * This constructor does not call init, so bind must run before drawing; until then sharedPaint
	 * and theCanvas are null.
	 */
	public CalendarTile(int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
        super(id, x, y, 0, title, appName, pkgName, iconUri, false, tileType);
    }
    
    public CalendarTile(TestView parent, int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
        super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
        init();
    }

    
	@Override
	public void bind(TestView parent) {
		loadColor(parent.getContext());
		// parent must be assigned before init, which reads parent.getContext().
		this.parent = parent;
        init();
        loadExtraVisuals(parent.getContext());
        parent.scheduleInvalidate();
	}
	
	private void init() {
        initBackground();
        sharedPaint = createSharedPaint();
        sharedPaint.setTextSize(mkUnit(24));
        lastAccess = 0;
        timeFormatter = android.text.format.DateFormat.getTimeFormat(parent.getContext());
		// Starting in FADE_IN with the timer set to now makes the first fade begin at alpha 0.
		stateTimer = System.currentTimeMillis();
		currentState = States.FADE_IN;
	}
	
	/**
	 * Draws calendar tile
	 */
	@Override
	public boolean draw(Canvas c) {
	    if (super.draw(c)) {
	        // The animation advances only when scrolling has finished or the scroll is animated.
	        if (parent.systemReady && (parent.isScrollFinished() || parent.animateScroll)) {
	            updateAnimation();
	        }
	        return true;
	    }
	    return false;
	}
	
	@Override
	protected Bitmap createTileBitmap() {
		// Each redraw clears the canvas and refills it, so text from the previous frame doesn't
		// pile up.
		initBackground();// Re-creates background bitmap if it was recycled
		if (parent.mSmallerTiles) {
            sharedPaint.setTextSize(mkUnit(20));
        } else {
        	sharedPaint.setTextSize(mkUnit(22));
        }
		if (visibleEvent != null) {// Draw events, if exists
			sharedPaint.setColor(textColor);
			sharedPaint.setAlpha(textAlpha);
			// Event lines stack downward from 28 units, 32 units apart.
			int currentY = (int) mkUnit(28);
			if (visibleEvent.title != null) {// Draw event title
                final String txt = visibleEvent.title.toString();
                if (txt != null) {
                    theCanvas.save();
                    final float u8 = mkUnit(8);
                    // The clip keeps a long title inside the 8-unit margin; save and restore stop
                    // the clip from affecting later text.
                    theCanvas.clipRect(u8, u8, getTileWidth() - u8, getTileHeight() - u8);
                    theCanvas.drawText(txt, mkUnit(8), currentY, sharedPaint);
                    theCanvas.restore();
                    currentY += mkUnit(32);
                }
			}
            if (visibleEvent.location != null && visibleEvent.location.length() > 0) {// Draw event location, if exists
                theCanvas.drawText(visibleEvent.location.toString(), mkUnit(8), currentY, sharedPaint);
                currentY += mkUnit(32);
            }
			if (visibleEvent.allDay) {// Draw event date
			    if (mAllDay == null) mAllDay = parent.getResources().getString(R.string.allDay);
			    if (mTomorrow == null) mTomorrow = parent.getResources().getString(R.string.tomorrow);
	            // If today is Monday, mTodayLastMs is Monday 23:59:59.999, so an all-day event
	            // starting Tuesday 00:00 gets the "tomorrow" prefix.
	            if (visibleEvent.startMillis >= mTodayLastMs) {
	                theCanvas.drawText(new StringBuilder().append(mTomorrow).append(" ").append(mAllDay).toString(), mkUnit(8), currentY, sharedPaint);
	            } else {
	                theCanvas.drawText(mAllDay, mkUnit(8), currentY, sharedPaint);
	            }
	        } else {
				startDate.setTime(visibleEvent.startMillis);
				endDate.setTime(visibleEvent.endMillis);
				String sTime = timeFormatter.format(startDate).toString();
				String eTime = timeFormatter.format(endDate).toString();
				String day = android.text.format.DateFormat.format("EEEE", startDate).toString();
		        // Timed events read "weekday, start - end"; the x offset here is a raw 8 px rather
		        // than mkUnit(8).
		        theCanvas.drawText(new StringBuilder(day).append(", ").append(sTime).append(" - ").append(eTime).toString(), 8, currentY, sharedPaint);
			    currentY += mkUnit(32);
			}
		}
		// Full opacity is restored so the tile title and date never fade with the event text.
		sharedPaint.setAlpha(255);
		
		sharedPaint.setColor(textColor);
        if (parent.mSmallerTiles) {
            sharedPaint.setTextSize(mkUnit(20));
        } else {
        	sharedPaint.setTextSize(mkUnit(22));
        }
        theCanvas.drawText(titleText, mkUnit(8), TILE_WIDTH - mkUnit(8), sharedPaint);
		
		long now = System.currentTimeMillis();
		String day = android.text.format.DateFormat.format("E", now).toString();
		String nbr = android.text.format.DateFormat.format("d", now).toString();
		
		sharedPaint.setTextSize(mkUnit(64));
		sharedPaint.setFakeBoldText(true);
		// Summing the glyph widths gives the day number's width, so the number is right-aligned 8
		// units from the right edge at 64-unit bold size.
		float[] widths = new float[nbr.length()];
		sharedPaint.getTextWidths(nbr, widths);
		float totalW = 0;
		for (float w : widths) {
		    totalW += w;
		}
		theCanvas.drawText(nbr, getTileWidth() - mkUnit(8) - totalW, TILE_WIDTH - mkUnit(8), sharedPaint);
		
		sharedPaint.setFakeBoldText(false);
        if (parent.mSmallerTiles) {
            sharedPaint.setTextSize(mkUnit(20));
        } else {
            sharedPaint.setTextSize(mkUnit(22));
        }
		widths = new float[day.length()];
        sharedPaint.getTextWidths(day, widths);
        float totalW2 = 0;
        for (float w : widths) {
            totalW2 += w;
        }
		// The weekday goes left of the number, with an 8-unit gap between them.
		theCanvas.drawText(day, getTileWidth() - mkUnit(8) - totalW - mkUnit(8) - totalW2, TILE_WIDTH- mkUnit(8), sharedPaint);
		
		// Returns the same reused bitmap on every call.
		return backgroundBmp;
	}
	
	private void initBackground() {
	    if (backgroundBmp == null || backgroundBmp.isRecycled()) {
    	    backgroundBmp = BitmapFactory.createBitmap(
    	            getTileWidth(),
    	            TILE_WIDTH,
    	            Bitmap.Config.ARGB_8888, this);
    	    theCanvas = new Canvas(backgroundBmp);
	    }
		// Clearing to transparent first stops a translucent tileColor from blending with the
		// previous frame.
		theCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		theCanvas.drawColor(tileColor);
	}

	@Override
	public void dispose() {
		super.dispose();
	    // Also deletes the calendar record stored under this tile's id.
	    LaunchDb.getInstance(parent.getContext()).removeCalendar(id);
	}
	
	private void updateAnimation() {
        long now = System.currentTimeMillis();
        // With fewer than two events there is nothing to cycle, so the text stays fully visible
        // and control falls through to the reload step.
        if (events.size() < 2) {
            textAlpha = 255;
            currentState = States.HOLD;
        } else {
            if (currentState == States.FADE_IN) {
                long duration = now - stateTimer;
                if (duration >= 750) {
                    currentState = States.HOLD;
                    textAlpha = 255;
                    stateTimer = now;
                    // Requests a redraw just after the 10 s hold, so the HOLD check runs even if
                    // nothing else invalidates the view.
                    parent.postInvalidateDelayed(10001L);
                } else {
                    // Alpha rises linearly: 375 ms into the fade gives 255*375/750 = 127.
                    textAlpha = (int)(255 * duration / 750);
                }
                // Both fading states return here, so reloads happen only while in HOLD or with
                // fewer than two events.
                recreateBitmap = true;
                Rect myRc = calcMyRect();
                parent.scheduleInvalidate(myRc.left, myRc.top, myRc.right, myRc.bottom);
                return;
            } else if (currentState == States.HOLD) {
                if (now - stateTimer > 10000) {
                    currentState = States.FADE_OUT;
                    stateTimer = now;
                    Rect myRc = calcMyRect();
                    parent.scheduleInvalidate(myRc.left, myRc.top, myRc.right, myRc.bottom);
                }
            } else if (currentState == States.FADE_OUT) {
                long duration = now - stateTimer;
                if (duration >= 750) {
                    currentState = States.FADE_IN;
                    textAlpha = 0;
                    stateTimer = now;
                    // Advances with wrap-around: with 3 events, index 2 goes back to 0.
                    currentEvent++;
                    if (currentEvent >= events.size()) {
                        currentEvent = 0;
                    }
                    if (events.size() > 0) {
                        visibleEvent = events.get(currentEvent);
                        Calendar c = new GregorianCalendar();
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        c.set(Calendar.MILLISECOND, 999);
                        mTodayLastMs = c.getTimeInMillis();
                    }
                } else {
                    // Alpha falls linearly: at 150 ms it is 255*600/750 = 204.
                    textAlpha = (int)(255 * (750 - duration) / 750); 
                }
                recreateBitmap = true;
                Rect myRc = calcMyRect();
                parent.scheduleInvalidate(myRc.left, myRc.top, myRc.right, myRc.bottom);
                return;
            }
        }
        // Reloads run at most once every 5 seconds.
        if (now - lastAccess < 5000) {
            return;
        }
        lastAccess = now;
        // Keep end of today current, also when events are not cycled
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MILLISECOND, 999);
        mTodayLastMs = today.getTimeInMillis();
        // Refills allEvents through Event.loadEvents, then keeps all-day events and timed events
        // whose end is not yet past.
        Event.loadEvents(parent.getContext(), allEvents, now, 1, 1, new AtomicInteger(1));
        events.clear();
        for (Event e : allEvents) {
            if (e.allDay) {
                events.add(e);
                continue;
            }
            if (e.endMillis >= now) {
                events.add(e);
            }
        }
        if (events.size() > 0) {
            // On the first non-empty load, the first event is shown at once instead of waiting for
            // a fade cycle.
            if (firstRun) {
                firstRun = false;
                visibleEvent = events.get(0);
                recreateBitmap = true;
                parent.scheduleInvalidate();// Update tile
            }
            if (visibleEvent != null) {
                boolean match = false;
                // If the visible event is no longer in the list, for example because it has ended,
                // the tile moves to the next index. A compareTo result of 0 counts as a match.
                for (int i = 0, count = events.size(); i < count; i++) {
                    Event e = events.get(i);
                    if (e.compareTo(visibleEvent) == 0) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    currentEvent++;
                    if (currentEvent >= events.size()) {
                        currentEvent = 0;
                    }
                    visibleEvent = events.get(currentEvent);
                    recreateBitmap = true;
                    parent.scheduleInvalidate();
                }
            }
        } else {
            // When the list empties, the visible event is cleared and the tile redrawn once,
            // returning early.
            if (visibleEvent != null) {
                visibleEvent = null;
                recreateBitmap = true;
                Rect myRc = calcMyRect();
                parent.scheduleInvalidate(myRc.left, myRc.top, myRc.right, myRc.bottom);
                return;
            }
            String day = android.text.format.DateFormat.format("E", now).toString();
            String nbr = android.text.format.DateFormat.format("d", now).toString();
            // With no events, the tile is rebuilt only when the weekday or day number changes, for
            // example after midnight; tileBitmap is dropped and the tile's rectangle invalidated.
            if (oldDay.equals(day) && oldNbr.equals(nbr)) return;
            oldDay = day;
            oldNbr = nbr;
            tileBitmap = null;
            Rect myRc = calcMyRect();
            parent.scheduleInvalidate(myRc.left, myRc.top, myRc.right, myRc.bottom);
        }
	}
	
	@Override
	public void permaRecycle() {
	    super.permaRecycle();
        // initBackground creates a fresh bitmap if the tile is drawn again after this.
        if (backgroundBmp != null) {
            BitmapFactory.recycle(backgroundBmp);
            backgroundBmp = null;
        }
	}
}
