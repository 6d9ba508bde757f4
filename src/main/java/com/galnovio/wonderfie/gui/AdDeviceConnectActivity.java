/*
 * Runs a five-second progress bar while a BLE scan looks for a dock, picks one (preferring the
 * saved address), connects to it through the BleClient, and opens the next product screen once the
 * dock replies with the expected 6-byte command. onStart asks for fine location; startScan then
 * installs the dock listeners, and resetScan starts both the scanner and the progress timer.
 * onStop stops the scan, drops the dock unless a launch is under way, and clears the handler. The
 * progress task, scanner listener, dock listeners and broadcast receiver all share boolean flags.
 * connectReady and dockConnected must both hold, with a live connection, before tryLaunch fires.
 * dockTimedOut and btOff mark the two failure paths, and each one restarts scanning.
 */
package com.galnovio.wonderfie.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.application.BluetoothManager2;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.IspCommands;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.integration.Main;
import com.torrodor.lib.PrefUtils;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiehome.R;

import java.util.Map;
import java.util.Random;

/**
 * 设备连接页，同时也承载蓝牙操作
 */
public class AdDeviceConnectActivity extends BaseActivity {

	/**
	 * Progress ticks, device selection and launch are all posted here, so they run on the thread
	 * that built the activity; it is nulled in onDestroy.
	 */
	private Handler handler = new Handler();
	private ImageView adBackground;
	private LinearLayout btLayout;
	private ProgressBar btProgress;
	private TextView tipView;
	private TextView enterView;

	/**
	 * Rebuilt by initScanner for the product chosen in DeviceSettings.
	 */
	private BleScanner scanner;
	/**
	 * Set by the scanner's onReady callback; while false the bar stalls at 40% and a timeout is
	 * read as Bluetooth being off.
	 */
	private boolean scanReady;
	/**
	 * Becomes true on the first progress tick after scanReady; onDevicesUpdated picks a device
	 * only after that.
	 */
	private boolean readyToPick;
	/**
	 * Set when the five-second window ends with a device chosen or the dock connected; tryLaunch
	 * requires it.
	 */
	private boolean connectReady;

	/**
	 * Set by launchNext so that onStop keeps the dock connection while handing over to the next
	 * screen.
	 */
	private boolean launching = false;

	/**
	 * Marks a window that ended with a working scanner but no device; the next scan result
	 * restarts the attempt, and the enter button may launch anyway.
	 */
	private boolean dockTimedOut;
	private BleClient dockManager;

	/**
	 * Marks a window that ended before the scanner was ready; stateReceiver acts only while this
	 * is set.
	 */
	private boolean btOff;
	private long startTime;

	private BluetoothDevice selectedDevice;
	/**
	 * Set only when the dock sends the expected 6-byte reply.
	 */
	private boolean dockConnected;

	/**
	 * Stops onStart from asking again while a request or a trip to settings is pending.
	 */
	private boolean locationRequested = false;

	/**
	 * Ticks every 50 ms, mapping elapsed time onto a 0–100 bar over five seconds, and picks the
	 * outcome once five seconds pass.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			long progress = System.currentTimeMillis() - startTime;

			// 扫描未就绪时进度停在2秒处
			if (!scanReady) {
				// Example: at 3200 ms with no ready scanner, progress is held at 2000 (40%); past
				// 5000 ms the hold no longer applies, so the bar jumps to 100 and the window ends.
				if (progress > 2000 && progress < 5000) {
					progress = 2000;
				}
			}
			if (progress > 5 * 1000) {
				progress = 5 * 1000;
			}

			Log.e("tester", "progress:" + progress);

			if (scanReady && progress > 0) {
				readyToPick = true;
			}

			// E.g. 1250 ms elapsed gives 1250 * 100 / 5000 = 25%.
			btProgress.setProgress((int) (progress * 100d / (5d * 1000d)));
			if (progress < 5000) {
				handler.postDelayed(progressTask, 50);
			} else {
				// A chosen device or an already connected dock counts as success; tryLaunch still
				// waits for dockConnected.
				if (selectedDevice != null || (dockManager != null && dockManager.connected)) {
					connectReady = true;
					tryLaunch();
				} else {
					// No ready scanner after five seconds is treated as Bluetooth being off: the
					// user is asked to enable it, and stateReceiver restarts the scan once it is
					// on.
					if (!scanReady) {
						showTip(getString(R.string.wf_ad_connect_tip_bt));
						btOff = true;
						showBluetoothDialog();
					} else {
						// The scanner worked but no dock answered, so the link is dropped and the
						// scanner restarts from an empty device list.
						showTip(getString(R.string.wf_ad_connect_tip_dock));
						dockTimedOut = true;
						selectedDevice = null;
						dockManager.disconnect();
						dockManager.close();

						scanner.stop();
						scanner.clearDevices();
						scanner.start();
					}
				}
			}
		}
	};

	/**
	 * Null-checked teardown used by onStop when not launching.
	 */
	private void disconnectDock() {
		 if (dockManager != null) {
		 dockManager.disconnect();
		 dockManager.close();
		 }
	}

	/**
	 * The result of this request comes back through onRequestPermissionsResult, which matches the
	 * same request code 1000.
	 */
	private void requestLocationPermission() {
		locationRequested = true;
		PermissionUtil.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 1000, new PermissionUtil.PermissionCallback() {
			@Override
			public void onHasPermission() {
				locationRequested = false;
				startScan();
			}
		});
	}

	/**
	 * The dialog can't be cancelled, and Cancel closes the page. Settings opens the app settings
	 * while the permission is still missing, clearing locationRequested so onStart asks again on
	 * return. Otherwise Settings requests the permission again.
	 */
	private void showLocationPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.wf_perm_location_title);
		builder.setMessage(R.string.wf_perm_location_message);
		builder.setPositiveButton(R.string.wf_setting, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!PermissionUtil.hasPermission(AdDeviceConnectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					locationRequested = false;
					PermissionUtil.openAppSettings(AdDeviceConnectActivity.this);
				} else {
					requestLocationPermission();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Location services must be on before scanning; otherwise the location settings dialog is
	 * shown and nothing starts.
	 */
	private void startScan() {
		if (!isLocationEnabled(this)) {
			showLocationServiceDialog();
		} else {
			setDockListeners();
			resetScan();
		}
	}

	/**
	 * Clears every outcome flag and the chosen device before starting the scanner and a fresh
	 * five-second window, so each attempt starts from the same state.
	 */
	private void resetScan() {
		scanReady = false;
		readyToPick = false;
		dockTimedOut = false;
		connectReady = false;
		btOff = false;
		selectedDevice = null;
		scanner.start();
		startProgress();
	}

	/**
	 * Same flag reset as resetScan, but it also empties the scanner's device list and stops the
	 * progress ticks.
	 */
	private void stopScan() {
		scanReady = false;
		readyToPick = false;
		connectReady = false;
		dockTimedOut = false;
		btOff = false;
		selectedDevice = null;
		scanner.clearDevices();
		scanner.stop();
		stopProgress();
	}

	private void startProgress() {
		startTime = System.currentTimeMillis();
		btLayout.setVisibility(View.VISIBLE);
		btProgress.setProgress(0);
		tipView.setVisibility(View.GONE);
		// Removing pending ticks first keeps two progress loops from running at once.
		handler.removeCallbacks(progressTask);
		handler.postDelayed(progressTask, 50);
	}

	private void stopProgress() {
		handler.removeCallbacks(progressTask);
	}

	private void registerStateReceiver() {
		IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, f);
	}

	private void unregisterStateReceiver() {
		unregisterReceiver(stateReceiver);
	}

	private void initDockManager() {
		// Shared client from BluetoothManager2; onStop leaves it connected when a launch hands
		// over.
		dockManager = BluetoothManager2.getInstance().getDockClient(this);
	}

	private void setDockListeners() {
		if (dockManager != null) {
			dockManager.setDockDataListener(new BleClient.DockDataListener() {
				@Override
				public void onDockData(byte[] value) {
					if (value != null && value.length > 0) {
						// Only a 6-byte packet starting with cmdOp3 (loaded from the Blecommand
						// config section in onInitViews) counts as the dock's reply.
						if (value.length == 6 && IspCommands.startsWith(value, IspCommands.cmdOp3)) {
							if (dockManager != null) {
								Analytics.getInstance().trackEventByRes(
										R.string.ga_gw_category_connect, R.string.ga_gw_action_connect_dock, dockManager.getName());
							}

							dockConnected = true;
							tryLaunch();
						}
					}
				}
			});
			dockManager.setStatusListener(new BleClient.StatusListener() {
				@Override
				public void onStatus(int status) {
					// Acts only on disconnection while the page is alive and a device has been
					// chosen.
					if (scanner != null && dockManager != null) {
						if (!dockManager.connected) {
							if (!isFinishing()) {
								if (selectedDevice != null) {
									if (!dockTimedOut && !connectReady) { // 蓝牙选取完成
										// The link dropped inside the window, so connecting to the
										// same device is retried after 100 ms.
										handler.postDelayed(selectDeviceTask, 100);
									} else { // 超时，或者选取设备完成
										// The link dropped after a timeout or after the window
										// closed, so the device is removed from the scanner and a
										// whole new attempt is posted.
										scanner.removeDevice(selectedDevice);
										selectedDevice = null;

										handler.post(new Runnable() {
											@Override
											public void run() {
												resetScan();
											}
										});
									}
								}
							}
						}
					}
				}
			});
		}
	}

	private void initScanner() {
		// Stops any previous scanner before replacing it, so two scans never run together.
		if (scanner != null) {
			scanner.stop();
		}
		scanner = new BleScanner(this, DeviceSettings.getChoiceProduct(this));
		scanner.setListener(new BleScanner.ScanListener() {
			@Override
			public void onReady() {
				scanReady = true;
			}

			@Override
			public void onDevicesUpdated(Map<String, BluetoothDevice> devices, Map<String, BluetoothDevice> allBleDevices) {
				if (devices.size() > 0) {
					if (dockManager != null && !dockManager.connected) {
						// A result that arrives after a timeout restarts the attempt instead of
						// picking a device.
						if (dockTimedOut) {
							resetScan();
							return;
						}

						if (readyToPick && selectedDevice == null) {
							// prefer the previously selected address
							String savedAddress = PrefUtils.getSelectDockAddress(AdDeviceConnectActivity.this);
							if (!TextUtils.isEmpty(savedAddress) && devices.containsKey(savedAddress)) {
								selectedDevice = devices.get(savedAddress);
							} else {
								// Without a usable saved address, the first non-null device in the
								// map's iteration order is taken.
								for (Map.Entry<String, BluetoothDevice> entry : devices.entrySet()) {
									selectedDevice = entry.getValue();
									if (selectedDevice != null) {
										break;
									}
								}
							}

							if (selectedDevice != null) {
								// Scanning stops first, and the connect call runs 100 ms later on
								// the handler.
								scanner.stop();
								handler.postDelayed(selectDeviceTask, 100);
							}
						}
					}
				}
			}

			@Override
			public void onStatusChanged(boolean hasBle, boolean bluetoothEnabled, boolean permissionsGranted) {
				Toast toast;
				// No BLE support or Bluetooth disabled closes the page with a toast. With
				// Bluetooth on, missing permissions only clear scanReady, so the window ends on
				// the Bluetooth-off path.
				if (!hasBle) {
					toast = Toast.makeText(AdDeviceConnectActivity.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG);
				} else if (bluetoothEnabled) {
					if (!permissionsGranted) {
						scanReady = false;
					}
					return;
				} else {
					toast = Toast.makeText(AdDeviceConnectActivity.this, "Device doesn't have Bluetooth support!", Toast.LENGTH_SHORT);
				}
				toast.show();
				finish();
			}
		});
	}

	private Runnable selectDeviceTask = new Runnable() {
		@Override
		public void run() {
			// Connects only if the dock is still disconnected and a device is chosen. It then
			// stores the address under Select_Dock_Address and saves the dock name for that
			// address.
			if (dockManager != null && !dockManager.connected && selectedDevice != null) {
				final BluetoothDevice finalDevice = selectedDevice;
				dockManager.connect(finalDevice, "1");
				dockManager.setName(DockRemoteManager.getDeviceName(AdDeviceConnectActivity.this, finalDevice));
				PrefUtils.putPreference(AdDeviceConnectActivity.this, "TorroDor", "Select_Dock_Address", finalDevice.getAddress(), false);
				DockRemoteManager.saveNameForAddress(AdDeviceConnectActivity.this, dockManager.getName(), finalDevice.getAddress());
			}
		}
	};

	private void tryLaunch() {
		// Called from both the end of the window and the dock reply; it launches 100 ms later only
		// once both have happened and the link is still up.
		if (dockManager != null && dockManager.connected && connectReady && dockConnected) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					launchNext();
				}
			}, 100);
		}
	}

	/**
	 * Picks the next screen by product: PlugInCamera goes to AppConfig's RTSP activity, supported
	 * models go to the integration Main, and anything else goes to the stick Main. Any Task extra
	 * is passed on, and the page closes without animation.
	 */
	private void launchNext() {
		if (!isFinishing()) {
			// Set before finish so that the following onStop keeps the dock connected.
			launching = true;
			Intent intent;
			if ("PlugInCamera".equalsIgnoreCase(DeviceSettings.getChoiceProduct(this))) {
				intent = new Intent(this, AppConfig.getInstance().getRtspActivityClass(this));
			} else if (DeviceCapabilities.isSupportedModel(DeviceSettings.getChoiceProduct(this))) {
				intent = new Intent(this, Main.class);
			} else {
				intent = new Intent(this, com.torrodor.stick.Main.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			String option = getIntent().getStringExtra("Task");
			if (!TextUtils.isEmpty(option)) {
				intent.putExtra("Task", option);
			}
			startActivity(intent);

			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * Replaces the progress row with a message.
	 */
	private void showTip(String msg) {
		btLayout.setVisibility(View.GONE);
		tipView.setVisibility(View.VISIBLE);
		tipView.setText(msg);
	}

	/**
	 * True when the GPS or the network provider is enabled; false when no LocationManager is
	 * available.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		if (locationManager != null) {
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (gpsEnabled || networkEnabled) {
				enabled = true;
			}
		}
		return enabled;
	}

	private void bindViews() {
		adBackground = (ImageView) findViewById(R.id.iv_ad_bg);
		btLayout = (LinearLayout) findViewById(R.id.ll_bt);
		btProgress = (ProgressBar) findViewById(R.id.pb_bt);
		tipView = (TextView) findViewById(R.id.tv_tip);

		enterView = (TextView) findViewById(R.id.tv_enter);
		enterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enter works after a successful window or after a dock timeout, so a timed-out
				// user can go on without a dock.
				if (connectReady || dockTimedOut) {
					launchNext();
				}
			}
		});

		findViewById(android.R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		showRandomBackground();
	}

	private void showRandomBackground() {
		int bgId;
		Random r = new Random();
		// Picks one of four backgrounds with equal chance; 0 falls to the default, the first
		// image.
		int i = r.nextInt(4);
		switch (i) {
			case 1:
				bgId = R.drawable.wf_ad_connect_bg_2;
				break;
			case 2:
				bgId = R.drawable.wf_ad_connect_bg_3;
				break;
			case 3:
				bgId = R.drawable.wf_ad_connect_bg_4;
				break;
			default:
				bgId = R.drawable.wf_ad_connect_bg_1;
				break;
		}
		Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), bgId);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height follows the screen width to keep the bitmap's aspect ratio, e.g. a 1080×1920
		// image on a 720-px-wide screen gets 1920 * 720 / 1080 = 1280 px.
		adBackground.getLayoutParams().height = bgBitmap.getHeight() * dm.widthPixels / bgBitmap.getWidth();
		adBackground.setImageBitmap(bgBitmap);
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_fiebot_connect);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.wf_ad_connect;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		super.onInitViews(savedInstanceState);

		bindViews();
		initDockManager();

		// Must be set before any dock data arrives, since the reply check compares against cmdOp3.
		IspCommands.setCmdOp3(ConfigManager.getInstance().getSection("Blecommand"));

		// Only builds the scanner; scanning starts later through the permission flow begun in
		// onStart.
		initScanner();
	}

	public void showLocationServiceDialog() {
		// Opens the location source settings, falling back to the general settings screen if
		// nothing handles that action; Cancel closes the page.
		new AlertDialog.Builder(this)
				.setTitle(R.string.wf_service_location_title)
				.setMessage(R.string.wf_service_location_message)
				.setPositiveButton(R.string.wf_setting,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									intent.setAction(Settings.ACTION_SETTINGS);
									try {
										startActivity(intent);
									} catch (Exception ignored) {
										ignored.printStackTrace();
									}
								}
							}
						})
				.setNegativeButton(R.string.wf_basic_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								finish();
							}
						})
					.show();
	}

	public void showBluetoothDialog() {
		DialogInterface.OnClickListener dialogOnclicListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						BluetoothManager bluetoothManager = (BluetoothManager) AdDeviceConnectActivity.this.
								getSystemService(Context.BLUETOOTH_SERVICE);
						if (bluetoothManager != null) {
							// Turns the adapter on directly; stateReceiver then restarts scanning
							// when the state reaches on.
							bluetoothManager.getAdapter().enable();
						}
						break;

					default:
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.BlueTooth));
		builder.setMessage(getString(R.string.BlueToothOPEN));
		builder.setPositiveButton(getString(R.string.OK), dialogOnclicListener);
		builder.setCancelable(false);
		if (!isFinishing())
			builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nothing may post to the handler after this; onStop has already cleared its queue.
		handler = null;
		setContentView(new View(this));
		System.gc();
		System.runFinalization();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if (requestCode == 1000) {
			// Both denial paths show the explanation dialog, which either asks again or sends the
			// user to the app settings.
			PermissionUtil.handlePermissionResult(this, Manifest.permission.ACCESS_FINE_LOCATION, grantResults, new PermissionUtil.PermissionResultCallback() {
				@Override
				public void onGranted() {
					locationRequested = false;
					startScan();
				}

				@Override
				public void onDenied(String... permission) {
					showLocationPermissionDialog();
				}

				@Override
				public void onNeverAskAgain(String... permission) {
					showLocationPermissionDialog();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 请求定位权限
		if (!locationRequested) {
			// Skipped while a request is still pending, so a restart during that time does not
			// start a second request.
			requestLocationPermission();
		}
		// 注册蓝牙广播接收
		registerStateReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Every stop ends the scan and the progress; scanning resumes only through the permission
		// flow in onStart.
		stopScan();

		if (!launching) {
			disconnectDock();
		}

		unregisterStateReceiver();

		// Also drops pending selection and launch posts, so nothing launches after the page is
		// hidden.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Sticky immersive fullscreen is applied on each focus change, but only on API 19 and
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
					View.SYSTEM_UI_FLAG_FULLSCREEN|
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only after a Bluetooth-off timeout: it shows a starting tip while Bluetooth
			// turns on, then restarts the scan once it is on.
			if (btOff && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_TURNING_ON) {
					showTip(getString(R.string.bluetoothStart));
				} else if (state == BluetoothAdapter.STATE_ON) {
					if (btOff) {
						resetScan();
					}
				}
			}
		}
	};
}
