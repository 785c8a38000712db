/*
 * Launch screen that loads the drone SDK and Hub libraries, connects a camera view and two
 * touchpads to local orientation updates, and offers a setup menu, a map entry and a help link.
 * Choices made in the setup menu are stored in the application-wide GlobalState, which also
 * supplies the touchpads' starting mode. While the activity is resumed, a DroneDiscoverer reports
 * found devices through onDronesListUpdated. That method opens the matching piloting activity with
 * the discovered service attached as an extra. Discovery is started in onResume and stopped in
 * onPause, so it only runs while this screen is in front.
 */
package xyz.alvotia.vorona.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.parrot.arsdk.ARSDK;
import com.parrot.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.parrot.arsdk.ardiscovery.ARDiscoveryService;
import com.thalmic.myo.Hub;

import java.util.List;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.discovery.DroneDiscoverer;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.utils.FileUtils;
import xyz.alvotia.vorona.view.CameraView;
import xyz.alvotia.vorona.view.TouchpadView;

public class MainActivity extends 
		AppCompatActivity
		implements DroneDiscoverer.Listener {
	/**
	 * Intent extra key under which the discovered ARDiscoveryDeviceService is handed to the
	 * piloting activity started from onDronesListUpdated.
	 */
	public static final String EXTRA_DEVICE_SERVICE =
			"EXTRA_DEVICE_SERVICE";

	/**
	 * Created once in onCreate, then set up, started, stopped and cleaned up on every resume and
	 * pause cycle.
	 */
	private DroneDiscoverer mDroneDiscoverer;
	
	/**
	 * The Application object cast to GlobalState; it holds the piloting-control and map-service
	 * settings read and toggled here.
	 */
	private GlobalState mGlobalState;
		
	/**
	 * Kept as fields so the setup menu can switch their direction mode after onCreate.
	 */
	TouchpadView mPadYaw;
	TouchpadView mPadRoll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Installed for every thread that has no handler of its own; such exceptions are passed
		// to FileUtils.log, then to the handler that was installed before.
		final Thread.UncaughtExceptionHandler defaultHandler =
				Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(
						Thread thread,
						Throwable ex) {
					FileUtils.log(ex);
					if (defaultHandler != null) {
						defaultHandler.uncaughtException(thread, ex);
					}
				}
			}
		);

		// The version name only decorates the title; if the package lookup fails, the default
		// title stays.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String version = pi.versionName;

			setTitle("Vorona bebop "+version);

		} catch (PackageManager.NameNotFoundException ex) {

		}

		// Any failure to load the native SDK libraries or start the Hub, including link errors, is
		// shown as a toast and ends the activity, returning early so none of the later setup runs.
		try {
			ARSDK.loadSDKLibs();

			Hub hub = Hub.getInstance();
			hub.init(this, getPackageName());
		} catch (Throwable e) {
			Toast.makeText(
				this,
				e.getMessage(),
				Toast.LENGTH_LONG
			).show();
			finish();
			return;
		}

  		mDroneDiscoverer = new DroneDiscoverer(this);
  		
  		// The cast throws ClassCastException if the application object is not a GlobalState.
  		mGlobalState = (GlobalState)getApplication();
  		
  		final CameraView cameraView = 
  				(CameraView)findViewById(R.id.cameraView);
		cameraView.setListener(
			new CameraView.Listener() {
				@Override
				public void onActionCenter() {
					// Centering reads the center angles from the camera settings and applies both
					// in one update.
					byte tilt =
						cameraView.getCameraSettings().centerTilt;

					byte pan =
						cameraView.getCameraSettings().centerPan;

					cameraView.updateOrientation(
						tilt,
						pan
					);
				}

				@Override
				public void onActionMove(
					float dx,
					float dy
				) {
					// Each move steps the angle by 5 in the sign of the drag, whatever its length,
					// and then clamps it to the settings range. For example, tilt 10 with dy -30
					// gives 10 + 5 * -1 = 5; if tiltMin were 8, it would be raised to 8. A zero
					// delta leaves the angle unchanged, since signum(0) is 0.
					byte tilt = (byte)(
						cameraView.getCameraSettings().tilt +
						5.0f * Math.signum(dy)
					);
					if (tilt > cameraView.getCameraSettings().tiltMax)
						tilt = 
							cameraView.getCameraSettings().tiltMax;
					else if (tilt < cameraView.getCameraSettings().tiltMin)
						tilt = 
							cameraView.getCameraSettings().tiltMin;

					// Pan follows the same step-and-clamp rule, using dx and the pan limits.
					byte pan = (byte)(
						cameraView.getCameraSettings().pan +
						5.0f * Math.signum(dx)
					);
					if (pan > cameraView.getCameraSettings().panMax)
						pan = 
							cameraView.getCameraSettings().panMax;
					else if (pan < cameraView.getCameraSettings().panMin)
						pan = 
							cameraView.getCameraSettings().panMin;

					cameraView.updateOrientation(
						tilt,
						pan
					);
				}
			}
		);
  		
		// Both touchpads start in the direction mode stored in GlobalState; the menu below keeps
		// them in step with it.
		boolean buttonsModeDirections = 
				mGlobalState.isPilotingControlsButtonsModeDirections();
		
		mPadYaw = (TouchpadView)findViewById(R.id.padYaw);
		mPadYaw.setModeDirections(buttonsModeDirections);

		mPadYaw.setListener(
			new TouchpadView.Listener() {
				@Override
				public void onActionMove(float dx, float dy) {
					cameraView.testUpdateYaw(dx, dy);
				}
			}
		);

		mPadRoll = (TouchpadView)findViewById(R.id.padRoll);
		mPadRoll.setModeDirections(buttonsModeDirections);

		mPadRoll.setListener(
			new TouchpadView.Listener() {
				@Override
				public void onActionMove(float dx, float dy) {
					cameraView.testUpdateRoll(dx, dy);
				}
			}
		);

		findViewById(R.id.cmdDroneSetup).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A new popup is built on each click, so its check marks always reflect the
					// current GlobalState flags.
					PopupMenu popup = new PopupMenu(MainActivity.this, view);
					popup.setOnMenuItemClickListener(
						new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(
									MenuItem item) {
								boolean result = false;

								switch (item.getItemId()) {
								case R.id.actionButtons:
									// Each toggle flips the stored flag; the check mark changes
									// the next time the menu is built.
									mGlobalState.setPilotingControlsButtons(
										!mGlobalState.isPilotingControlsButtons()
									);

									result = true;
									break;
								// Direction mode is the only toggle that is also pushed to the
								// live touchpads, so both pads match the new stored value at once.
								case R.id.actionButtonsDirections:
									boolean modeDirections =
										!mGlobalState.isPilotingControlsButtonsModeDirections();

									mGlobalState.setPilotingControlsButtonsModeDirections(
										modeDirections
									);

									mPadYaw.setModeDirections(
										modeDirections
									);

									mPadRoll.setModeDirections(
										modeDirections
									);

									result = true;
									break;
								case R.id.actionGamepad:
									mGlobalState.setPilotingControlsGamepad(
										!mGlobalState.isPilotingControlsGamepad()
									);

									result = true;
									break;
								case R.id.actionGamepadSetup:
									startActivity(
										new Intent(
											MainActivity.this,
											GamepadSetupActivity.class
										)
									);

									result = true;
									break;
								}

								// true marks the click as handled; ids not in the switch return
								// false.
								return result;
							}
						}
					);

					// The menu must be inflated before findItem can locate the three checkable
					// items.
					popup.inflate(R.menu.setup_drone);
					popup.getMenu()
						.findItem(R.id.actionButtons)
						.setChecked(
							mGlobalState.isPilotingControlsButtons()
						);
					popup.getMenu()
						.findItem(R.id.actionButtonsDirections)
						.setChecked(
							mGlobalState.isPilotingControlsButtonsModeDirections()
						);
					popup.getMenu()
						.findItem(R.id.actionGamepad)
						.setChecked(
							mGlobalState.isPilotingControlsGamepad()
						);

					popup.show();
				}
			}
		);

		findViewById(R.id.cmdMap).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMapEditor();
				}
			}
		);

		findViewById(R.id.cmdHelp).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(
						new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://help.example/app/")
						)
					);
				}
			}
		);

		// Local settings are reset first; the server refresh runs on its own thread so onCreate
		// does not wait for it.
		updateLocalSettings();
		updateSettingsFromServer();
	}

	private void startMapEditor() {
		// Any state other than -1 opens the editor. In the trial state a toast first shows the
		// days left as 10 minus the stored day count; for example, a count of 3 gives "7 days
		// left".
		final int mapServiceState = mGlobalState.getMapServiceState();

		// -1: map service not activated, 0: free trial
		if (mapServiceState == -1)
			startActivity(
				new Intent(MainActivity.this, ActivateMapServiceActivity.class)
			);
		else {
			if (mapServiceState == 0) {
				final int mapServiceDayCount = mGlobalState.getMapServiceDayCount();
				String daysLeftStr =
						String.format("You have %d days left in your free trial", 10 - mapServiceDayCount);
				Toast.makeText(this, daysLeftStr, Toast.LENGTH_LONG).show();
			}

			final Intent intent = new Intent(MainActivity.this, MapEditorActivity.class);
			startActivity(intent);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered before discovery starts, and discovery runs only between
        // resume and pause.
        mDroneDiscoverer.setup();
        mDroneDiscoverer.addListener(this);
        mDroneDiscoverer.startDiscovering();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This is the reverse of onResume: discovery is stopped and cleaned up, then the listener
        // is removed.
        mDroneDiscoverer.stopDiscovering();
        mDroneDiscoverer.cleanup();
        mDroneDiscoverer.removeListener(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The Hub is shut down only when the activity is really finishing, not when it is
		// recreated after a configuration change.
		if (isFinishing()) {
			Hub hub = Hub.getInstance();
			hub.shutdown();
		}
	}

	@Override
	public void onDronesListUpdated(
			List<ARDiscoveryDeviceService> dronesList) {
		// A SKYCONTROLLER service is preferred over a drone service; if the list holds neither,
		// nothing is started.
		ARDiscoveryDeviceService service;
		if ((service = findSkyControllerService(dronesList)) != null) {
			Intent intent = new Intent(MainActivity.this, SkyDroneActivity.class);
			intent.putExtra(EXTRA_DEVICE_SERVICE, service);
			startActivity(intent);
		} else if ((service = findBebopService(dronesList)) != null) {
			Intent intent = new Intent(MainActivity.this, BebopDroneActivity.class);
			intent.putExtra(EXTRA_DEVICE_SERVICE, service);
			startActivity(intent);
		}
	}
	
	/**
	 * Linear scan that returns the first service whose product ID maps to SKYCONTROLLER, or null
	 * for an empty list or no match.
	 */
	private ARDiscoveryDeviceService findSkyControllerService(
			List<ARDiscoveryDeviceService> dronesList) {
		for (ARDiscoveryDeviceService service: dronesList) {
			ARDISCOVERY_PRODUCT_ENUM 
					product = 
					ARDiscoveryService.getProductFromProductID(
							service.getProductID()
					);     
			     
			if (product == 
					ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
				return service;
			}         			
		}			

		return null;
	}	

	/**
	 * Returns the first service mapping to ARDRONE or BEBOP_2, otherwise null.
	 */
	private ARDiscoveryDeviceService findBebopService(
			List<ARDiscoveryDeviceService> dronesList) {
		for (ARDiscoveryDeviceService service: dronesList) {
			ARDISCOVERY_PRODUCT_ENUM 
					product = 
					ARDiscoveryService.getProductFromProductID(
							service.getProductID()
					);     
			     
			if (product == 
					ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE ||
				product ==
					ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) {
				return service;
			}         			
		}			

		return null;
	}	
	
	/**
	 * Same linear scan for the three JS product values, returning the first match or null.
	 */
	private ARDiscoveryDeviceService findJSService(
			List<ARDiscoveryDeviceService> dronesList) {
		for (ARDiscoveryDeviceService service: dronesList) {
			ARDISCOVERY_PRODUCT_ENUM 
					product = 
					ARDiscoveryService.getProductFromProductID(
							service.getProductID()
					);     
			     
			if (product == 
					ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS ||
				product == 
					ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT ||
				product ==
					ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE) {
				return service;
			}         			
		}			

		return null;
	}	

	/**
	 * Resets GlobalState's map snapshot iteration count each time onCreate runs.
	 */
	private void updateLocalSettings() {
		mGlobalState.resetMapSnapshotIterations();
	}

	private void updateSettingsFromServer() {
		// btcControl runs on a new thread every time onCreate runs; an uncaught exception there
		// goes to the default handler installed at the start of onCreate.
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					mGlobalState.btcControl();
				}
			}
		).start();
	}
}
