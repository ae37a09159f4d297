package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.BitmapTile;
import info.wellavan.launcher7.views.ViewGlobals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TileEditWp7ActivityTest {
    @Rule public final Phone phone = new Phone();

    @Test
    public void editingATileSavesTitleColourAndKindAndTheHomeScreenReloadsIt() {
        phone.installApp("com.example.notes", "Notes");
        int id = (int) LaunchDb.getInstance(phone.app()).insertIcon(0, 0, "Notes", 0, LaunchDb.PLAIN_TILE,
                "com.example.notes.Main", "com.example.notes", null);
        MainScreen home = phone.startHome();
        tile(id).onBeginTileEdit();
        IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(893, edit.requestCode);

        TileEditWp7Activity editor = Robolectric.buildActivity(TileEditWp7Activity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.titleEdit)).setText("My notes");
        editor.findViewById(R.id.changeColor).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0); // stock accents
        IntentForResult accent = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AccentPicker.class.getName(), accent.intent.getComponent().getClassName());
        shadowOf(editor).receiveResult(accent.intent, Activity.RESULT_OK, new Intent().putExtra("selectedColor", 0xFF339933));
        ((Spinner) editor.findViewById(R.id.optionsSpinner)).setSelection(1); // bitmap tile
        editor.findViewById(R.id.modifyButton).performClick();
        assertTrue(editor.isFinishing());

        shadowOf(home).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        BaseTile reloaded = tile(id);
        assertTrue(reloaded instanceof BitmapTile);
        assertEquals("My notes", reloaded.titleText);
        assertEquals(0xFF339933, reloaded.getColor());
    }

    private static BaseTile tile(int id) {
        for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
            if (t.getId() == id) return t;
        }
        throw new AssertionError("no tile " + id);
    }
}
