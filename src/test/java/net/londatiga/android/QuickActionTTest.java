package net.londatiga.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import info.wellavan.launcher7.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTTest {

    @Test
    public void theButtonRowRunsItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        final QuickActionT popup = new QuickActionT(activity, 1);
        ActionItem text = new ActionItem();
        text.setTitle("Welcome");
        popup.addActionItem(text);
        ButtonActionItem button = new ButtonActionItem("Create default tiles");
        popup.addActionItem(button);
        button.setOnClickListener(() -> {
            calls.add("click");
            popup.dismiss();
        });
        popup.show(activity.getWindow().getDecorView(), new Rect(48, 200, 248, 218));
        popup.setOnDismissListener(() -> calls.add("dismiss"));

        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup track = (ViewGroup) window.getContentView().findViewById(R.id.tracks);
        track.getChildAt(1).performClick();
        assertEquals(List.of("click", "dismiss"), calls);
        assertFalse(window.isShowing());
    }
}
