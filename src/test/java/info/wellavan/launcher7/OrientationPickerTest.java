package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.TileOptionsNew;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The confirm step a new tile goes through when the start screen may rotate. */
@RunWith(RobolectricTestRunner.class)
public class OrientationPickerTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void withRotationAllowedTheOrientationPickerHandsBackEveryExtraOfANewTile() {
        ComponentName notes = phone.installApp("com.example.notes", "Notes");
        LaunchDb db = LaunchDb.getInstance(phone.app());
        db.insertIcon(0, 0, "Notes", 0, LaunchDb.PLAIN_TILE, notes.getClassName(), notes.getPackageName(), "");
        Settings1 settings = db.getSettings1();
        settings.allowOrientation = true;
        db.saveSettings(settings);
        MainScreen home = phone.startHome();
        home.onAppSearchClicked();
        Intent options = new Intent().putExtra("actionType", TileOptionsNew.APPICON).putExtra("title", "My notes")
                .putExtra("compName", notes);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, options);

        IntentForResult confirm = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(OrientationPicker.class.getName(), confirm.intent.getComponent().getClassName());
        OrientationPicker picker = Robolectric.buildActivity(OrientationPicker.class, confirm.intent).setup().get();
        picker.findViewById(R.id.createTileButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(confirm.intent.getExtras().keySet(), result.getExtras().keySet());
        shadowOf(home).receiveResult(confirm.intent, Activity.RESULT_OK, result);
        List<BaseTile> tiles = ViewGlobals.myMainScreen.getTiles();
        BaseTile added = tiles.get(tiles.size() - 1);
        assertEquals("My notes 0,1", added.titleText + " " + added.xLoc + "," + added.yLoc);
    }
}
