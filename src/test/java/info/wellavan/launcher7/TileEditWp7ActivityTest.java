/*
 * Robolectric tests of the tile editor as the home screen drives it. openEditor places one app
 * tile, starts the home screen and triggers the tile's edit, which must start the editor for
 * result. The editor is then built from that same intent. After a test changes the title, colour
 * or kind, save clicks the modify button, passes the editor's result back to the home screen under
 * the captured request, and looks the tile up again by id. openEditor has to run first, because it
 * sets the home and edit fields that save reads.
 */
package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.BitmapTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Set by openEditor and read by save; both stay null until openEditor has run.
     */
    private MainScreen home;
    private IntentForResult edit;

    /** Opens the tile editor on a plain tile as a long-press's edit icon does (893). */
    private TileEditWp7Activity openEditor() {
        int id = phone.appTile("com.example.notes", "Notes", 0, 0);
        home = phone.startHome();
        tile(id).onBeginTileEdit();
        // The edit request is kept so its intent can route the editor's result back to the home
        // screen, and so the edited tile's id can be read from it.
        edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(893, edit.requestCode);
        return Robolectric.buildActivity(TileEditWp7Activity.class, edit.intent).setup().get();
    }

    /** Saves, hands the result to the home screen and returns the tile it reloaded. */
    private BaseTile save(TileEditWp7Activity editor) {
        editor.findViewById(R.id.modifyButton).performClick();
        assertTrue(editor.isFinishing());
        // The home screen reloads the tile from the editor's result, which the test delivers by
        // hand with the request's intent and the editor's result code and data.
        shadowOf(home).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The tile is fetched again rather than kept from before the edit, because a change of
        // kind leaves a tile of another class, as the BitmapTile check below shows.
        return tile(edit.intent.getIntExtra("id", -1));
    }

    /** Taps "change colour" and the entry of its menu at position item. */
    private static void colorMenu(TileEditWp7Activity editor, int item) {
        editor.findViewById(R.id.changeColor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
    }

    @Test
    public void editingATileSavesTitleColourAndKindAndTheHomeScreenReloadsIt() {
        TileEditWp7Activity editor = openEditor();
        ((EditText) editor.findViewById(R.id.titleEdit)).setText("My notes");
        colorMenu(editor, 0); // stock accents
        IntentForResult accent = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AccentPicker.class.getName(), accent.intent.getComponent().getClassName());
        shadowOf(editor).receiveResult(accent.intent, Activity.RESULT_OK, new Intent().putExtra("selectedColor", 0xFF339933));
        ((Spinner) editor.findViewById(R.id.optionsSpinner)).setSelection(1); // bitmap tile

        BaseTile reloaded = save(editor);
        assertTrue(reloaded instanceof BitmapTile);
        assertEquals("My notes", reloaded.titleText);
        assertEquals(0xFF339933, reloaded.getColor());
    }

    @Test
    public void aCustomColourChosenInTheColourPickerColoursTheTile() {
        TileEditWp7Activity editor = openEditor();
        colorMenu(editor, 1); // custom colour
        Dialog picker = ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<SeekBar>();
        collect(picker.getWindow().getDecorView(), bars);
        // Four visible bars are taken in layout order as alpha, red, green and blue, so 0x80,
        // 0x12, 0x34 and 0x56 give 0x80123456. If the alpha bar were hidden, only three bars would
        // be found and bars.get(3) would throw.
        int[] argb = { 0x80, 0x12, 0x34, 0x56 };
        for (int i = 0; i < argb.length; i++) bars.get(i).setProgress(argb[i]);
        button(picker.getWindow().getDecorView()).performClick();
        assertFalse(picker.isShowing());
        assertEquals(0x80123456, save(editor).getColor());
    }

    /**
     * Gathers visible SeekBars depth-first in layout order, skipping hidden bars so the indexes
     * match what a user sees.
     */
    private static void collect(View v, List<SeekBar> bars) {
        if (v instanceof SeekBar && v.getVisibility() == View.VISIBLE) bars.add((SeekBar) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), bars);
        }
    }

    /**
     * Returns the first Button found depth-first, or null when there is none. The test's check
     * that the picker closed confirms it hit the OK button.
     */
    private static View button(View v) {
        if (v instanceof Button) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    private static BaseTile tile(int id) {
        for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
            if (t.getId() == id) return t;
        }
        throw new AssertionError("no tile " + id);
    }
}
