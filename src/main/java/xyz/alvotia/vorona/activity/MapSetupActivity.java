/*
 * Shows the map-snapshot preference screen and keeps three preference summaries in step with the
 * values read back from GlobalState. onCreate fills all three summaries once after inflating the
 * screen. onSharedPreferenceChanged then refreshes only the summary whose key changed. The change
 * listener is registered in onResume and removed in onPause, so summaries are refreshed only while
 * the screen is in the foreground.
 */
package xyz.alvotia.vorona.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.globals.GlobalState;

public class MapSetupActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Each key must match a preference in R.xml.prefs_map, because findPreference returns null for
     * an unknown key and the chained setSummary call would then throw.
     */
    private static final String KEY_MAP_SNAPSHOT_ITERATIONS_NORTH = 
        "map.snapshot.iterations.north";
    private static final String KEY_MAP_SNAPSHOT_ITERATIONS_EAST = 
        "map.snapshot.iterations.east";
    private static final String KEY_MAP_SNAPSHOT_DECLINATION = 
        "map.snapshot.declination";

    private GlobalState mGlobalState;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before any getPreferenceScreen call below, which needs the inflated screen.
        this.addPreferencesFromResource(R.xml.prefs_map);

        // The cast only succeeds if the application class is GlobalState.
        mGlobalState = (GlobalState)this.getApplication();

        int iterationsNorth = mGlobalState.getMapSnapshotIterationsNorth();
        int iterationsEast = mGlobalState.getMapSnapshotIterationsEast();
        Double declination = mGlobalState.getDeclination();

        this.getPreferenceScreen()
            .findPreference(KEY_MAP_SNAPSHOT_ITERATIONS_NORTH)
            .setSummary(iterationsNorth + "");
        this.getPreferenceScreen()
            .findPreference(KEY_MAP_SNAPSHOT_ITERATIONS_EAST)
            .setSummary(iterationsEast + "");
        // A null declination means none is set and shows "automatic detection"; a value such as
        // 2.5 shows as "2.5°".
        this.getPreferenceScreen()
            .findPreference(KEY_MAP_SNAPSHOT_DECLINATION)
            .setSummary((declination == null)? 
                "automatic detection": declination + "°");
	}

    @Override
	protected void onResume() {
		super.onResume();
        this.getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
	}

    @Override
	protected void onPause() {
        // Removing the listener here balances the registration in onResume, so it is not called
        // while the activity is paused.
        this.getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
	}

    @Override
	public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, 
            String key)
    {
        // Values are read through GlobalState rather than from the sharedPreferences argument;
        // keys other than these three are ignored.
        if (KEY_MAP_SNAPSHOT_ITERATIONS_NORTH.equals(key)) {
            int iterationsNorth = mGlobalState.getMapSnapshotIterationsNorth();
            this.getPreferenceScreen()
                .findPreference(KEY_MAP_SNAPSHOT_ITERATIONS_NORTH)
                .setSummary(iterationsNorth + "");
        } else if (KEY_MAP_SNAPSHOT_ITERATIONS_EAST.equals(key)) {
            int iterationsEast = mGlobalState.getMapSnapshotIterationsEast();
            this.getPreferenceScreen()
                .findPreference(KEY_MAP_SNAPSHOT_ITERATIONS_EAST)
                .setSummary(iterationsEast + "");
        } else if (KEY_MAP_SNAPSHOT_DECLINATION.equals(key)) {
            Double declination = mGlobalState.getDeclination();
            this.getPreferenceScreen()
                .findPreference(KEY_MAP_SNAPSHOT_DECLINATION)
                .setSummary((declination == null)? 
                    "automatic detection": declination + "°");
        }
	}
}
