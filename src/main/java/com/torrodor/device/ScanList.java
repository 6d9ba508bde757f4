/*
 * Lists nearby Bluetooth LE docks and remotes that match the selected product, and connects to the
 * one the user taps. setupContent loads the layout, product id and display metrics, then
 * setupScanScreen binds views, creates the DockRemoteManager, registers status listeners and
 * starts a scan. Each scan update goes through onDevicesFound, which filters by model and rebuilds
 * the dock list, and the remote list too for full-feature products. A tap calls connectDock or
 * connectRemote. These flag the adapter as connecting when selection succeeds, and the flag is
 * cleared when the connection reports ready or a status callback arrives.
 */
package com.torrodor.device;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.adapter.DeviceListAdapter;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.UpdateMessage;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ScanList extends BaseDeviceActivity {

	private ListView dockList;
	private ListView remoteList;
	private TextView remoteTitle;
	private TextView scanText;
	private ProgressBar scanProgress;

	/**
	 * Product id read from DeviceSettings; every model filter and the remote-visibility check
	 * compare against it.
	 */
	private String deviceId;
	/**
	 * These list instances are handed to the adapters, so the update methods clear and refill them
	 * in place instead of replacing them.
	 */
	private List<UpdateMessage> dockDevices;
	private List<UpdateMessage> remoteDevices;
	private DockRemoteManager manager;
	private DeviceListAdapter dockAdapter;
	private DeviceListAdapter remoteAdapter;
    /**
     * Mirrors the manager's scan state as reported through onScanToggled; the scan text click
     * reads it to choose stop or start.
     */
    private boolean scanning = false;

	/**
	 * Debounce timestamps in milliseconds, set when the listeners are bound and again on every
	 * tap.
	 */
	private long lastDockClick = 0;
	private long lastRemoteClick = 0;
    private DisplayMetrics displayMetrics;

	/**
	 * Order matters: bindListeners must set remoteTitle and remoteList before initBle calls
	 * refreshVisibility, and initBle must create the manager before startScan.
	 */
	private void setupScanScreen() {
		bindHeaderViews();
		bindListeners();
		initBle();
		manager.startScan(createScanCallback());
	}

	private void connectDock(int position) {
		if (manager != null) {
			// The position indexes dockDevices, the same list the adapter displays, so the tapped
			// row maps to its message.
			manager.connectDock(dockDevices.get(position), new DockRemoteManager.SelectListener() {
				@Override
				public void onSelected(boolean succeed) {
					if (dockAdapter != null) {
						if (succeed) {
							dockAdapter.setConnecting(true);
						}
						dockAdapter.notifyDataSetChanged();
						refreshVisibility();
					}
				}
			});
			// Adapter and view changes must run on the UI thread, so the ready handler posts its
			// update with runOnUiThread.
			manager.setDockReadyCallback(new BleClient.ReadyCallback() {
				@Override
				public void onReady() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dockAdapter != null) {
								dockAdapter.setConnecting(false);
								dockAdapter.notifyDataSetChanged();
								refreshVisibility();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Called from both status listeners. A status of 0 is logged as a disconnect, and for any
	 * status the adapter's connecting flag is cleared so the row stops showing progress.
	 */
	private void onConnectionFailure(final int status, final List<UpdateMessage> devices, final String message, final DeviceListAdapter adapter) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == 0) {
					logMessage("BluetoothProfile STATE_DISCONNECTED");
				}
				if (adapter != null) {
					adapter.setConnecting(false);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void updateDockList(List<UpdateMessage> list) {
		if (dockList == null) {
			return;
		}
		if(displayMetrics == null){
			return;
		}
		// Reuses the existing list when there is one, so an adapter built on it sees the new
		// contents after notifyDataSetChanged.
		if (dockDevices == null) {
			dockDevices = new ArrayList<UpdateMessage>();
		} else {
			dockDevices.clear();
		}
		if (list != null && !list.isEmpty()) {
			dockDevices.addAll(list);
		}
		// The adapter is created on the first update and attached to the ListView. Later updates
		// only notify it.
		if (dockAdapter == null) {
			dockAdapter = new DeviceListAdapter(this, dockDevices, manager);
			dockAdapter.setListType(0);
			dockList.setAdapter(dockAdapter);
		} else {
			dockAdapter.notifyDataSetChanged();
		}
		int size = dockDevices.size();

		// Row height is 61.5 dp in pixels. At density 2.0 that is 123 px, so 2 docks give a 369 px
		// list because at least three rows are reserved, and 5 docks give 615 px.
		int listItemHeight = (int)(61.5 *  displayMetrics.density);
		if(size <= 3){
			dockList.getLayoutParams().height = listItemHeight * 3;
		}else {
			dockList.getLayoutParams().height = listItemHeight * size;
		}
	}

	private void onDevicesFound(List<UpdateMessage> docks, List<UpdateMessage> remotes) {
		List<UpdateMessage> displayDocks = new ArrayList<UpdateMessage>();
		for (UpdateMessage message : docks) {
			// Docks are shown only when their detail matches the selected product's model.
			if (DeviceCapabilities.isModelMatch(this, deviceId, message.getDetail())) {
				displayDocks.add(message);
			}
		}
		updateDockList(displayDocks);

		// For other products the remote list is left untouched, and refreshVisibility keeps it
		// hidden.
		if (!DeviceCapabilities.isFullFeatureModel(deviceId)) {
			return;
		}
		List<UpdateMessage> displayRemotes = new ArrayList<UpdateMessage>();
		for (UpdateMessage remote : remotes) {
			if (DeviceCapabilities.isRemoteMatch(this, deviceId, remote.getDetail())) {
				displayRemotes.add(remote);
			}
		}
		updateRemoteList(displayRemotes);
	}

	private void bindHeaderViews() {
		ImageView backImg = (ImageView) findViewById(R.id.backImg);
		TextView enterTxt = (TextView) findViewById(R.id.enterTxt);
        scanText = (TextView) findViewById(R.id.scanTxt);
        scanProgress = (ProgressBar) findViewById(R.id.scanProgressBar);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		enterTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
        scanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the last state reported by onScanToggled. Each start passes a fresh
                // listener from createScanCallback.
                if (scanning) {
                    manager.stopScan();
                } else {
                    manager.startScan(createScanCallback());
                }
            }
        });
	}



	private void connectRemote(int position) {
		if (manager != null) {
			manager.connectRemote(remoteDevices.get(position), new DockRemoteManager.SelectListener() {
				@Override
				public void onSelected(boolean succeed) {
					if (remoteAdapter != null) {
						if (succeed) {
							remoteAdapter.setConnecting(true);
						}
						remoteAdapter.notifyDataSetChanged();
					}
				}
			});
			manager.setRemoteReadyCallback(new BleClient.ReadyCallback() {
				@Override
				public void onReady() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (remoteAdapter != null) {
								remoteAdapter.setConnecting(false);
								remoteAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			});
		}
	}

	private void updateRemoteList(List<UpdateMessage> list) {
		if (remoteList == null) {
			return;
		}
		if(displayMetrics == null){
			return;
		}

		if (remoteDevices == null) {
			remoteDevices = new ArrayList<UpdateMessage>();
		} else {
			remoteDevices.clear();
		}
		if (list != null && !list.isEmpty()) {
			remoteDevices.addAll(list);
		}
		if (remoteAdapter == null) {
			remoteAdapter = new DeviceListAdapter(this, remoteDevices, manager);
			remoteAdapter.setListType(1);
			remoteList.setAdapter(remoteAdapter);
		} else {
			remoteAdapter.notifyDataSetChanged();
		}
		int size = remoteDevices.size();
		int listItemHeight = (int)(61.5 *  displayMetrics.density);
		if(size <= 3){
			remoteList.getLayoutParams().height = listItemHeight * 3;
		}else {
			remoteList.getLayoutParams().height = listItemHeight * size;
		}
	}

	private void initBle() {
		manager = new DockRemoteManager(this);
		// Without BLE a toast is shown but the activity stays open, with no status listeners
		// registered. With BLE present but not ready, it toasts and closes.
		if (!manager.initBluetooth()) {
			Toast.makeText(this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
			return;
		}
		if (!manager.isBluetoothReady()) {
			Toast.makeText(this, "Device doesn't have Bluetooth support!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		registerStatusListeners();
		refreshVisibility();
	}

	private void registerStatusListeners() {
		manager.addDockStatusListener(new BleClient.StatusListener() {
			@Override
			public void onStatus(int status) {
				onConnectionFailure(status, dockDevices, getString(R.string.Dock_connection_failure), dockAdapter);
			}
		});
		manager.setRemoteStatusListener(new BleClient.StatusListener() {
			@Override
			public void onStatus(int status) {
				onConnectionFailure(status, remoteDevices, getString(R.string.Remote_connection_failure), remoteAdapter);
			}
		});
	}

	/**
	 * Builds a listener that routes device updates to onDevicesFound and keeps the scan text,
	 * progress bar and scanning flag in step with the scan state.
	 */
	private DockRemoteManager.ScanListener createScanCallback() {
		return new DockRemoteManager.ScanListener() {
            @Override
            public void onScanReset() {
            }

            @Override
            public void onDevicesUpdated(List<UpdateMessage> docks, List<UpdateMessage> remotes) {
                onDevicesFound(docks, remotes);
            }

            @Override
            public void onScanToggled(boolean doing) {
                logMessage("scanState:" + doing);
                if (doing) {
                    scanText.setText(getString(R.string.deviceScanStop));
                    scanProgress.setVisibility(View.VISIBLE);
                } else {
                    scanText.setText(getString(R.string.deviceScanStart));
                    scanProgress.setVisibility(View.GONE);
                }
                scanning = doing;
            }
		};
	}

	private void bindListeners() {
		remoteTitle = (TextView) findViewById(R.id.remoteTxt);
		dockList = (ListView) findViewById(R.id.dockListV);
		remoteList = (ListView) findViewById(R.id.remoteListV);
		// Setting both timestamps now makes the lists ignore taps in the first second after
		// binding.
		lastDockClick = System.currentTimeMillis();
		lastRemoteClick = System.currentTimeMillis();
		AdapterView.OnItemClickListener dockItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap is accepted only after a gap of more than 1000 ms since the previous tap,
				// accepted or not. Taps 500 ms apart after an accepted one are all ignored,
				// because each one restarts the gap.
				if (System.currentTimeMillis() - lastDockClick > 1000) {
					connectDock(position);
				}
				lastDockClick = System.currentTimeMillis();
			}
		};
		AdapterView.OnItemClickListener remoteItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (System.currentTimeMillis() - lastRemoteClick > 1000) {
					connectRemote(position);
				}
				lastRemoteClick = System.currentTimeMillis();
			}
		};
		dockList.setOnItemClickListener(dockItemClickListener);
		remoteList.setOnItemClickListener(remoteItemClickListener);
	}

	private void refreshVisibility() {
		logMessage("deviceIsGenie2 :" + isGenieDock());
		int visibility;
		// Non-full-feature products hide the remote section and pause a remote that is still
		// connected.
		if (!DeviceCapabilities.isFullFeatureModel(deviceId)) {
			visibility = View.GONE;
			if (manager.getRemoteConnection().connected) {
				manager.pauseRemote();
			}
		} else {
			visibility = View.VISIBLE;
		}
		remoteTitle.setVisibility(visibility);
		remoteList.setVisibility(visibility);
	}

	private boolean isGenieDock() {
		// True when a dock is connected and reports the name "GenieIR-Dock". refreshVisibility
		// writes the result to the log.
		if (manager.getDockConnection() != null && manager.getDockConnection().connected) {
			String deviceName = manager.getDockConnection().getName();
			logMessage("deviceName:" + deviceName);
			if ("GenieIR-Dock".equals(deviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the views, lists, adapters and manager, and replaces the content with an empty View so
	 * the old layout is detached.
	 */
	private void releaseViews() {
		dockList = null;
		remoteList = null;
		dockDevices = null;
		remoteDevices = null;
		dockAdapter = null;
		remoteAdapter = null;
		scanText = null;
		scanProgress = null;
		displayMetrics = null;
		manager = null;
		setContentView(new View(this));
		System.gc();
		System.runFinalization();
	}

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.allproj_device_connect_more);
		// 初始化变量
		deviceId = DeviceSettings.getChoiceProduct(this);
        // Must be set before setupScanScreen, because both list updates return early without it.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		setupScanScreen();
		logMessage("More list");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logMessage("DeviceList onDestroy");
		releaseViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		logMessage("DeviceList onPause");
		// Scanning stops whenever the activity leaves the foreground. This class has no onResume,
		// so a new scan starts when the scan text is tapped.
		manager.stopScan();
	}

	@Override
	protected void onStop() {
		super.onStop();
		logMessage("DeviceList onStop");
	}

}
