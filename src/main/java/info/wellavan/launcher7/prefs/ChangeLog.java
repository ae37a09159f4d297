package info.wellavan.launcher7.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import info.wellavan.launcher7.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ChangeLog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changelog);

        TextView v = (TextView) findViewById(R.id.changelog);

        BufferedReader er = null;
        try {
            er = new BufferedReader(new InputStreamReader(getAssets().open("text/changelog.txt")));
            v.setText("");
            for (String line = er.readLine(); line != null; ) {
                v.append(line);
                v.append("\n");
                line = er.readLine();
            }
        } catch (Exception e) {
            Log.e("gllauncher", "failed to read changelog", e);
        } finally {
            if (er != null) {
                try {
                    er.close();
                } catch (Exception e) {
                }
            }
        }

    }

}
