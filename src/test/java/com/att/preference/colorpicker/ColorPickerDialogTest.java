package com.att.preference.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {
    private final List<Integer> chosen = new ArrayList<Integer>();

    private ColorPickerDialog open(int color, boolean alphaSlider) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPickerDialog dialog = new ColorPickerDialog(activity, color);
        dialog.setAlphaSliderVisible(alphaSlider);
        dialog.setOnColorChangedListener(chosen::add);
        dialog.show();
        return dialog;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void pick(ColorPickerDialog dialog, int... channels) {
        List<View> views = new ArrayList<View>();
        collect(dialog.getWindow().getDecorView(), views);
        int n = 0;
        for (View v : views) {
            if (v instanceof SeekBar && v.getVisibility() == View.VISIBLE) ((SeekBar) v).setProgress(channels[n++]);
        }
        assertEquals(channels.length, n);
        for (View v : views) {
            if (v instanceof Button) v.performClick();
        }
    }

    @Test
    public void theChosenColourWithAlphaReachesTheListener() {
        ColorPickerDialog dialog = open(0xFF000000, true);
        pick(dialog, 0x80, 0x12, 0x34, 0x56);
        assertEquals(List.of(0x80123456), chosen);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutTheAlphaSliderTheColourIsOpaque() {
        pick(open(0x40FFFFFF, false), 0x12, 0x34, 0x56);
        assertEquals(List.of(0xFF123456), chosen);
    }
}
