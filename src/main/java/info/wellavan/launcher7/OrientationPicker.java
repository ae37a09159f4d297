package info.wellavan.launcher7;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Confirms the layout (the current orientation) a new tile goes to; the user may rotate first.
 * Hands back every extra it was given.
 */
public class OrientationPicker extends LauncherActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.orientation);
		initialize();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		((TextView) findViewById(R.id.subtitle)).setText(landscape ? R.string.confirmOriTextL : R.string.confirmOriTextP);
		findViewById(R.id.createTileButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtras(getIntent());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
