package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;


import info.wellavan.launcher7.R;
import info.wellavan.launcher7.views.BatteryPercentageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {

    @Before
    public void forgetListenersOfEarlierApplications() {
        ReflectionHelpers.setStaticField(PhoneListener.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BatteryListener.class, "mInstance", null);
    }

    @Test
    public void batteryPercentageFollowsTheBatteryBroadcast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.statusbar);
        shadowOf(Looper.getMainLooper()).idle();

        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();

        final String[] drawn = new String[1];
        ((BatteryPercentageView) activity.findViewById(R.id.statusbar_battery_perc)).onDraw(new Canvas() {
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
        PhoneListener.getInstance(RuntimeEnvironment.getApplication()).addOnStateChangeListener(s -> got[0] = s);

        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TelephonyManager.CALL_STATE_RINGING, got[0].callState);
    }
}
