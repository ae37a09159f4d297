/*
 * Robolectric tests checking that the status bar's battery percentage follows a battery broadcast
 * and that PhoneListener passes a call state change to its listeners.
 */
package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.views.BatteryPercentageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void batteryPercentageFollowsTheBatteryBroadcast() {
        LaunchDb db = LaunchDb.getInstance(phone.app());
        Settings1 s = db.getSettings1();
        s.wp7Statusbar = s.wp7ShowCharge = true; // the WP7 status bar with the charge
        db.saveSettings(s);
        MainScreen home = phone.startHome();
        // Level 37 on a scale of 50 must show as 37 * 100 / 50 = 74%; the sticky broadcast reaches
        // receivers only after the main looper idles.
        home.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();

        BatteryPercentageView percentage = (BatteryPercentageView) home.findViewById(R.id.statusbar_battery_perc);
        assertEquals(View.VISIBLE, percentage.getVisibility());
        final String[] drawn = new String[1];
        // A Canvas whose drawText only records its string lets the test read what onDraw would
        // print, keeping the last text drawn.
        percentage.onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn[0] = text;
            }
        });
        assertEquals("74%", drawn[0]);
    }

    @Test
    public void phoneListenerHandsOnThePhoneState() {
        final PhoneState[] got = new PhoneState[1];
        // The listener stores the state it receives; got[0] stays null until a change is
        // delivered.
        PhoneListener.getInstance(phone.app()).addOnStateChangeListener(s -> got[0] = s);

        TelephonyManager telephony = phone.app().getSystemService(TelephonyManager.class);
        // Sets a ringing state with a caller number on the shadow telephony manager; the change is
        // delivered once the looper idles.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TelephonyManager.CALL_STATE_RINGING, got[0].callState);
    }
}
