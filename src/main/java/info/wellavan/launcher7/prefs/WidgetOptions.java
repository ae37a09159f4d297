/*
 * Collects options for a new app widget (size, background, full-tile and live flags) and returns
 * them to the caller as result extras, keyed by the constants below and alongside the widget id
 * from the launching intent. onResume resets every choice to its default and then registers for
 * preference changes, so the list summaries track the selected values until onPause unregisters.
 * The create-widget preference ends the screen with RESULT_OK; the back key ends it with
 * RESULT_CANCELED.
 */
package info.wellavan.launcher7.prefs;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import info.wellavan.launcher7.R;

public class WidgetOptions extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String EXTRA_WIDGETSIZE = "widgetsize";
    public static final String EXTRA_FULLTILE = "fulltilewidget";
    public static final String EXTRA_WIDGETBKG = "widgetbkg";
    public static final String EXTRA_LIVE = "live";
    
    /**
     * Read once in onCreate and echoed back in both the OK and the cancelled result.
     */
    private int widgetId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.widgetprefs);
        
        // Falls back to -1 when the extras hold no widget id.
        widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        
        findPreference("createwidget").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createWidget();
                return true;
            }
        });
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // reset the size, background and checkbox values to their defaults
        String val = "1x1";
        ListPreference lp = (ListPreference) findPreference(EXTRA_WIDGETSIZE);
        // The summary is set by hand because the listener is not registered yet, so setValue will
        // not trigger onSharedPreferenceChanged. The value "1x1" must be one of the list's entry
        // values, since its index picks the displayed label.
        lp.setSummary(lp.getEntries()[lp.findIndexOfValue(val)]);
        lp.setValue(val);
        
        val = "theme";
        lp = (ListPreference) findPreference(EXTRA_WIDGETBKG);
        lp.setSummary(lp.getEntries()[lp.findIndexOfValue(val)]);        
        lp.setValue(val);
        
        CheckBoxPreference cb = (CheckBoxPreference) findPreference("fulltile");
        cb.setChecked(false);
        cb = (CheckBoxPreference) findPreference("livewidget");
        cb.setChecked(false);

        
        // Registering only after the resets keeps those programmatic changes from reaching the
        // callback.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    };
    
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The cancelled result still carries the widget id.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(Activity.RESULT_CANCELED, intent);
        finishActivity(890);
        finish();
    }
    
    
    private void createWidget() {
        // Size and background come back as the lists' entry-value strings, such as "1x1" or
        // "theme", not as their display labels.
        String size = ((ListPreference)findPreference(EXTRA_WIDGETSIZE)).getValue();
        String bkg = ((ListPreference)findPreference(EXTRA_WIDGETBKG)).getValue();
        
        boolean fulltile = ((CheckBoxPreference)findPreference("fulltile")).isChecked();
        boolean live = ((CheckBoxPreference)findPreference("livewidget")).isChecked();
        
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(EXTRA_WIDGETSIZE, size);
        intent.putExtra(EXTRA_WIDGETBKG, bkg);
        intent.putExtra(EXTRA_FULLTILE, fulltile);
        intent.putExtra(EXTRA_LIVE, live);
        setResult(Activity.RESULT_OK, intent);
        
        // also finish the activity started with the configure request code
        finishActivity(890);
        finish();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two list preferences show their choice as a summary; changes to the checkbox
        // keys are ignored. For example, picking the value "theme" sets the summary to the entry
        // at that value's index.
        if (EXTRA_WIDGETSIZE.equals(key)) {
            ListPreference lp = (ListPreference) findPreference(key);
            lp.setSummary(lp.getEntries()[lp.findIndexOfValue(lp.getValue())]);
        } else if (EXTRA_WIDGETBKG.equals(key)) {
            ListPreference lp = (ListPreference) findPreference(key);
            lp.setSummary(lp.getEntries()[lp.findIndexOfValue(lp.getValue())]);
        }
    }
    
}
