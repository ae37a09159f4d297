package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
    @Rule
    public final Phone phone = new Phone();

    /** Two tiles of Notes and one of Maps; starts the launcher and returns the tokens a tap on a Notes tile hands to Notes. */
    private String[] startAndTapNotes() {
        phone.appTile("com.example.notes", "Notes", 0, 0);
        phone.appTile("com.example.notes", "Notes", 1, 0);
        phone.appTile("com.example.maps", "Maps", 0, 1);
        MainScreen home = phone.startHome();
        // The first tile loaded is a Notes tile.
        ViewGlobals.myMainScreen.getTiles().get(0).launchActivity();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.notes.Main", started.getComponent().getClassName());
        // The launch gives the app tokens it sends back with its counter.
        return started.getStringArrayExtra("L7_MAGIC_TOKEN");
    }

    private void counter(String[] tokens, int count) {
        Intent reply = new Intent().putExtra("L7_MAGIC_TOKEN", tokens).putExtra("L7_COUNTER", count);
        // Calls the receiver directly, as the app's counter broadcast would reach it.
        new UpdateReceiver().onReceive(phone.app(), reply);
    }

    /** The tiles' titles and counters in load order. */
    private static List<String> counters() {
        List<String> out = new ArrayList<String>();
        for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) out.add(t.titleText + " " + t.counter);
        return out;
    }

    @Test
    public void aCounterBroadcastWithTheTokensSetsTheCountersOfThatAppsTiles() {
        String[] tokens = startAndTapNotes();
        counter(tokens, 5);
        // The tokens name the app, not one tile, so both Notes tiles get 5 and Maps stays at 0.
        assertEquals(List.of("Notes 5", "Notes 5", "Maps 0"), counters());

        // an older version's token: the md5 of "BaseTile" and the tile id
        BaseTile maps = ViewGlobals.myMainScreen.getTiles().get(2);
        counter(new String[] { new UpdateReceiver().md5("BaseTile" + maps.getId()) }, 3);
        assertEquals(List.of("Notes 5", "Notes 5", "Maps 3"), counters());
    }

    @Test
    public void aCounterSentWhileTheLauncherIsNotRunningShowsOnItsNextStart() {
        String[] tokens = startAndTapNotes();
        phone.home.pause().stop().destroy();
        ViewGlobals.myMainScreen = null; // the launcher's process has ended, with the key it held
        // mRandomBuffer is also cleared, so the new start cannot reuse anything from before.
        ReflectionHelpers.setField(phone.app(), "mRandomBuffer", null);
        // With no launcher running, the counter must be kept until the next start.
        counter(tokens, 4);
        phone.startHome();
        assertEquals(List.of("Notes 4", "Notes 4", "Maps 0"), counters());
    }
}
