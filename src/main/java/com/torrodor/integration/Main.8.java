package com.torrodor.integration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.acoustooptical.FocusController;
import com.torrodor.camare.PreviewResizer;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.config.BleScanner;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.gimbal.PositionSequencer;
import com.torrodor.lib.CustomActivity;
import com.torrodor.panorama.PanoramaRecorder;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.CameraSettingsBuilder;
import com.torrodor.settings.ExposureController;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.util.Map;

public class Main extends CustomActivity implements ToggleListener {

	/**
	 * Read once when the class loads, with "ui" as the default.
	 */
	private static final String galleryUiKey = ConfigManager.getInstance().getConfig( "GalleryUi", "ui" );

	private VerticalSeekBar zoomSeekBar;
	RelativeLayout overlayLayout2;
	private FrameLayout connectLayout;
	private RotateLayout rotateLayout;
	private RotateLayout rightLayout;
	private ImageView leftIcon;
	private ImageView flashIcon;
	private ImageView captureButton;
	private ImageView captureButton2;
	ImageView centerIcon;
	private ImageView flashButton;
	private LinearLayout bottomBar;
	private TextView elapsedTimeText;
	private TextView totalTimeText;
	private TextView mediaProfileText;
	private long startTimeMillis;
	TextView countdownText;
	private FaceView faceView;
	private FaceSurfaceView faceSurfaceView;
	private ImageDisplayer imageLoader;
	ImageView bottomIcon;
	private PreviewResizer cameraController;
	private View broadcastAreaView;
	private ImageView liveFaceTrackIcon;
	private ImageView helpIcon;
	private RelativeLayout bottomBar2;
	DockRemoteManager bleDevice;
	CameraControl cameraController2;
	private ProgressDialog progressDialog;
	PanoramaRecorder panoramaController;
	private SoundPlayer cameraMonitor;
	private DialogHelper closerTipDialog;
	private FocusController acoustoOpticalHelper;
	private DisplayMetrics displayMetrics;
	private long lastTapTime;
	DeviceListPanel deviceManager;
	private BleScanner bleScanner;
	private CameraSettingsBuilder exposureHelper;
	private ExposureController cameraModeHelper;
	private boolean cameraReady;
	private boolean betaEnabled;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	CameraView cameraView;
	private Runnable closeRunnable;
	private PopupWindow fastPopup;
	private TextView durationText;
	Handler mainHandler = new Handler();
	Handler delayHandler = new Handler();
	private int baseRotation = 0;
	private int orientation = 0;
	private View pendingView = null;
	View activeView = null;
	PositionSequencer moveFastAnalyzer;
	RotateDialog connectDialog = null;
	private RotateDialog confirmDialog = null;
	private RotateDialog bleDialog = null;
	private RotateDialog beautyFilter = null;
	private RotateDialog colorFilter = null;
	private RotateDialog effectPanel6 = null;
	private RotateDialog effectPanel7 = null;
	private boolean autoStartDone = false;
	private boolean liveFacebookTask = false;
	private boolean inMoveFast = false;
	private boolean isAutoFocusOn = false;
	private final Object lock = new Object();
	int currentMode2;
	int captureMode2;
	private ViewGroup leftBar;
	private ImageView flashIcon3;
	private ImageView flashButton2;
	private ImageView thumbnailView;
	private ImageView faceIcon;
	private ImageView backButton;
	private ImageView frontButton;
	private View dividerView;
	private ViewGroup menuContainer;
	private ImageView bleButton;
	ImageView cameraButton;
	private ImageView focusIcon;
	private ImageView videoButton;
	private ImageView effectButton;
	private View cropView;
	private View bottomRatioBar;

	private SparseArray<CameraPreset> moveItemArray = new SparseArray<>();
	private long minActionIntervalMs = 1000L;

	private Runnable hideScanRunnable = new Runnable() {
		@Override
		public void run() {
			stopDeviceScan();
		}
	};
	private Runnable backTask;
	private long pausedDuration;

	private void initVideoControls() {
		rotateLayout = findViewById( R.c.videoLay );
		flashIcon = findViewById( R.c.iv_videoIcon );
		elapsedTimeText = findViewById( R.c.tv_videoTxt );
		findViewById( R.c.view_videoDivider );
		totalTimeText = findViewById( R.c.tv_videoFreeTime );
		mediaProfileText = findViewById( R.c.tv_videoResolution );
		leftIcon = findViewById( R.c.iv_videoCancel );
		captureButton = findViewById( R.c.iv_videoStart );
		captureButton2 = findViewById( R.c.iv_videoStop );
		rightLayout = findViewById( R.c.videoTrackingLay );
		centerIcon = findViewById( R.c.iv_video_face_single );
		bottomIcon = findViewById( R.c.iv_video_object_tracking );
		flashButton = findViewById( R.c.iv_video_mirror );
		View.OnClickListener listener = this::onControlClick;

		if ( flashButton != null ) {
			// The mirror button toggles the mode flag instead of going through onControlClick.
			flashButton.setOnClickListener( this::onBottomBarTap );
		}

		setClickListeners( listener, leftIcon, leftIcon, captureButton, captureButton2, centerIcon, bottomIcon );
	}

	private void showOrientationWarning( final int orientation ) {
		pendingView = LayoutInflater.from( this ).inflate( R.d.allproj_fiebot_screen_lock, null );
		TextView title = pendingView.findViewById( R.c.title );
		TextView message = pendingView.findViewById( R.c.message );
		// Only 270 gets a tap-to-dismiss overlay. The 90 and 180 overlays stay until something
		// else removes them. Other angles keep the layout's default text.
		if ( orientation == 270 ) {
			title.setText( getString( R.string.noRecommand ) );
		}
		else if ( orientation == 90 || orientation == 180 ) {
			title.setText( getString( R.string.noSupport ) );
			message.setText( getString( R.string.noRecommandMsg ) );
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
		addContentView( pendingView, layoutParams );
		View content = pendingView.findViewById( R.c.contentLinLay );
		setViewRotation( content, orientation );
		pendingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (orientation == 270) {
					removeViewFromParent(v);
				}
			}
		} );

		// The tag keeps the angle the overlay was built for.
		pendingView.setTag( orientation );
	}

	// Shows the duration as hh:mm:ss; a zero duration is shown as one second.
	private void updateRecordingTime( int mode, int elapsedMillis ) {
		if ( durationText != null ) {
			int seconds = elapsedMillis / mode;
			int hours = seconds / 3600;
			int minutes = ( seconds / 60 ) % 60;
			int sec = seconds % 60;

			StringBuilder sb = new StringBuilder();
			sb.append( "<font color=\"#00B1F6\">" );
			if ( hours < 10 )
				sb.append( 0 );
			sb.append( hours ).append( ":" );
			if ( minutes < 10 )
				sb.append( 0 );
			sb.append( minutes ).append( ":" );
			if ( sec < 10 ) {
				sb.append( 0 );
			}
			if ( hours == 0 && minutes == 0 && sec == 0 ) {
				sb.append( 1 );
			}
			else {
				sb.append( sec );
			}
			sb.append( "</font>" );
			durationText.setText( Html.fromHtml( getString( R.string.gw_move_fast_video_duration_title, sb.toString() ) ) );
		}

	}

	private void stopOrRestartRecording( int mode, boolean forceStop ) {
		if ( moveFastAnalyzer != null ) {
			stopRecording( forceStop );
		}
		else if ( ( System.currentTimeMillis() - startTimeMillis - pausedDuration ) > 2000 || forceStop ) {
			if ( cameraView.isLiveSessionActive() ) {
				cameraView.stopLiveMode();
			}
			else {
				cameraView.stopRecording();
			}
			cameraModeHelper.resume();
			refreshStateUi();
			bleDevice.stopDockTask();
			// Mode 408 returns to UI state 1; every other mode returns to state 0.
			setUiState( ( mode == 408 ) ? 1 : 0 );
			stopLiveAndCleanup();
		}
	}

	private void setThumbnail( Bitmap image ) {
		if ( thumbnailView != null ) {
			thumbnailView.setImageBitmap( image );
			thumbnailView.setVisibility( View.VISIBLE );
		}
	}

	private void onBottomBarTap( View view ) {
		toggleModeFlag();
	}

	private void setViewVisibility( View view, int value ) {
		if ( view != null ) {
			view.setVisibility( value );
		}
	}

	private void showViews( View... views ) {
		for ( View view : views ) {
			setViewEnabled( view, true );
		}
	}

	private void restoreExposure() {
		// Resets the stored exposure value to 0.
		int defaultValue = 0;
		logMessage( "恢復相機EV值為" + defaultValue );
		com.torrodor.lib.PreferenceStore.setExposureValue( this, defaultValue );
	}

	private void releaseResources3() {
		displayMetrics = null;
		cameraView = null;
		leftBar = null;
		flashIcon3 = null;
		flashButton2 = null;
		frontButton = null;
		thumbnailView = null;
		menuContainer = null;
		bleButton = null;
		cameraButton = null;
		focusIcon = null;
		videoButton = null;
		effectButton = null;

		overlayLayout2 = null;
		rotateLayout = null;
		bottomBar = null;
		flashIcon = null;
		captureButton2 = null;
		elapsedTimeText = null;
		totalTimeText = null;
		rightLayout = null;
		centerIcon = null;
		flashButton = null;
		// After this runs, mainHandler and delayHandler are null, so nothing may post through
		// them. It has to be the last step of teardown.
		mainHandler = null;
		countdownText = null;
		faceView = null;
		faceSurfaceView = null;
		bleDevice = null;
		delayHandler = null;
		cameraController2 = null;
		progressDialog = null;
		panoramaController = null;
		pendingView = null;
		closerTipDialog = null;
		connectDialog = null;
		confirmDialog = null;
		bleDialog = null;
		colorFilter = null;
		effectPanel7 = null;
		beautyFilter = null;
		acoustoOpticalHelper = null;
		cameraMonitor = null;
		// An empty content view detaches the old hierarchy so the nulled views are no longer held
		// by the window.
		setContentView( new View( this ) );

		System.gc();
		System.runFinalization();
	}

	private String getAnalyticsId() {
		return getString( R.string.ga_fiebot );
	}

	private void showInfraredLock( final int orientation ) {
		activeView = LayoutInflater.from( this ).inflate( R.d.allproj_fiebot_screen_lock_infrared, null );
		// The empty listener makes the overlay consume taps, so views beneath it get none.
		activeView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
			}
		} );

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
		addContentView( activeView, layoutParams );
		View content = activeView.findViewById( R.c.contentLinLay );
		setViewRotation( content, orientation );
		activeView.setTag( orientation );
	}

	private void setViewVisibilityById( int viewId, int value ) {
		setViewVisibility( findViewById( viewId ), value );
	}

	private void onControlClick( View view ) {
		int id = view.getId();

		if ( id == R.c.iv_videoCancel ) {
			setUiState( 0 );
			if ( bottomIcon != null && bottomIcon.isSelected() ) {
				stopObjectTracking();
			}
			if ( centerIcon != null && centerIcon.isSelected() ) {
				stopTracking();
			}

		}
		else if ( id == R.c.iv_videoStart ) {
			startCountdown2( captureMode2 );
		}
		else if ( id == R.c.iv_videoStop ) {
			// Stopping uses mode 408 for the PicBot gallery UI or stop-video mode 1, and 240
			// otherwise.
			applyModeSelection( galleryUiKey.equals( "PicBot" ) || com.torrodor.config.AppConfig.getInstance().getStopVideoMode() == 1 ? 408 : 240 );
		}
		else if ( id == R.c.iv_video_face_single ) {
			onFaceTrackClick();
			com.torrodor.config.GaTracker.getInstance().logSwitchVideoFaceTracking( bleDevice.getDockConnection(), view.isSelected() );
		}
		else if ( id == R.c.iv_video_object_tracking ) {
			toggleObjectTracking();
			com.torrodor.config.GaTracker.getInstance().logSwitchVideoFaceTracking( bleDevice.getDockConnection(), view.isSelected() );
		}
	}

	private void switchRecording( boolean check ) {
		if ( cameraView.isZoomSupported() ) {
			cameraView.zoomIn( check );
			refreshZoomBar();
		}
		else {
			postZoomToast();
		}
	}

	private void hideViews( View... views ) {
		for ( View view : views ) {
			setViewEnabled( view, false );
		}
	}

	// Snaps to the nearest right angle once the device has turned more than 60 degrees.
	private void onOrientationChanged2( int angle ) {
		// An angle of -1 is skipped, so baseRotation never moves on it.
		if ( angle == -1 )
			return;
		int delta = Math.abs( angle - baseRotation );
		// This takes the shorter way round the circle. With base 0 and angle 300, delta is
		// min(300, 60) = 60, so nothing changes.
		delta = Math.min( delta, 360 - delta );
		if ( delta <= 60 )
			return;

		// Rounds to the nearest multiple of 90, wrapping 360 to 0. With base 0 and angle 290 this
		// gives 270. With base 270 and angle 350 it gives 360 % 360 = 0.
		int next = ( ( angle + 45 ) / 90 * 90 ) % 360;
		if ( next != baseRotation ) {
			baseRotation = next;
			updateUiRotation();
		}
	}

	private void setRecordingEnabled( boolean check ) {
		if ( check ) {
			bleDevice.startRemoteStream();
		}
		else {
			bleDevice.startDockSession();
		}
	}

	private void makeViewsVisible( View... views ) {
		for ( View view : views ) {
			setViewVisibility( view, View.VISIBLE );
		}
	}

	private void savePreset( int index ) {
		String message;
		// Docks reporting a version below 34 get only a message, and nothing is stored.
		if ( bleDevice.getDockVersion() < 34 ) {
			message = getString( R.string.gw_preset_tip_disabled );
		}
		else if ( cameraView == null ) {
			return;
		}
		else {
			// Here width holds the camera id and height holds the zoom level. Saving the same
			// index again replaces the earlier preset.
			CameraPreset mPreset = new CameraPreset();
			mPreset.width = cameraView.getCameraId();
			mPreset.height = cameraView.getCurrentZoom();
			moveItemArray.put( index, mPreset );
			message = getString( R.string.gw_preset_set, index );
		}
		showFaceAlert( message, null, -1 );
	}

	private void showIspUpdateDialog( final boolean check ) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialogInterface, int i ) {
				// -1 is DialogInterface.BUTTON_POSITIVE, so only the update button acts. The
				// dialog cannot be cancelled, so the user must pick a button.
				if ( i == -1 ) {
					setRecordingEnabled( check );
				}
			}
		};
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
		mDialog.setTitle( getString( R.string.ispAlertTitle ) );
		mDialog.setMessage( getString( R.string.ispMsgBarDialog ) );
		mDialog.setPositiveButton( getString( R.string.ispUpdate ), listener );
		mDialog.setNegativeButton( getString( R.string.Cancel ), listener );
		mDialog.setCancelable( false );
		if ( !isFinishing() ) {
			mDialog.show();
		}
	}

	private void makeViewsGone( View... views ) {
		for ( View view : views ) {
			setViewVisibility( view, View.GONE );
		}
	}

	private void loadPreset( int index ) {
		String message;
		if ( bleDevice.getDockVersion() < 34 ) {
			message = getString( R.string.gw_preset_tip_disabled );
		}
		else {
			CameraPreset preset = moveItemArray.get( index );
			// An index with no saved preset, or a missing camera view, returns without any
			// message.
			if ( preset == null )
				return;
			if ( cameraView == null )
				return;

			if ( cameraView.getCameraId() != preset.width ) {
				// Switching cameras is refused while recording unless cameraReady is set. Zoom is
				// applied only after any camera switch.
				if ( cameraView.recording && !cameraReady ) {
					message = getString( R.string.gw_preset_tip_video_switch );
					showFaceAlert( message, null, -1 );
					return;
				}
				pauseCameraViews();
			}
			cameraView.zoomTo( preset.height );
			message = getString( R.string.gw_preset_go, index );
		}
		showFaceAlert( message, null, -1 );
	}

	private void showIspRestartDialog( final boolean check ) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialogInterface, int i ) {
				if ( i == -1 ) {
					setRecordingEnabled( check );
				}
			}
		};
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
		mDialog.setTitle( getString( R.string.ispAlertTitle ) );
		mDialog.setMessage( getString( R.string.ispRestartMsg ) );
		mDialog.setPositiveButton( getString( R.string.ispUpdate ), listener );
		// This dialog has only the positive button and cannot be cancelled, so it can only close
		// through that button.
		mDialog.setCancelable( false );
		if ( !isFinishing() ) {
			mDialog.show();
		}
	}

	private void setCameraMode( int mode ) {
		// While face tracking is selected, this call only stops tracking and shows the manual-mode
		// notice. The mode is applied on a later call.
		if ( centerIcon != null && centerIcon.isSelected() ) {
			stopTracking();
			showFaceAlert( getString( R.string.Manual_Mode ), null, R.drawable.allproj_menu_03_hover_selfie );
		}
		else {
			cameraController2.setCaptureMode( mode );
		}
	}

	private void startBleScan2( boolean force ) {
		// Scanning only happens while the device list panel is showing.
		if ( deviceManager == null || !deviceManager.isShowing() )
			return;

		if ( bleScanner == null ) {
			bleScanner = new BleScanner( this, DeviceSettings.getChoiceProduct( this ) );
			bleScanner.setListener( new BleScanner.ScanListener() {
				@Override
				public void onReady() {
				}

				@Override
				public void onDevicesUpdated(Map<String, BluetoothDevice> docks, Map<String, BluetoothDevice> remotes) {
					int dc = docks.size();
					int rc = remotes.size();
					Logger.debug(getClass(), "ScanResult docks:" + dc + " remote:" + rc);

					if (deviceManager != null) {
						deviceManager.updateDevices(docks, remotes);
					}
				}

				@Override
				public void onStatusChanged(boolean hasBle, boolean enabled, boolean ready) {
					// The checks run in order: no BLE only shows a toast, Bluetooth off also
					// closes the activity, and not ready asks the user through a dialog.
					if (!hasBle) {
						Toast.makeText(Main.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
					}
					else if (!enabled) {
						Toast.makeText(Main.this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
						finish();
					}
					else if (!ready) {
						showBluetoothDialog();
					}
				}
			} );
		}

		// When betaEnabled is set and the call is not forced, the scanner is still created with
		// its listener but is not started.
		if ( !force && betaEnabled ) {
			return;
		}

		bleScanner.start();
		if ( deviceManager != null ) {
			deviceManager.startRefreshing();
		}
		// Removing first means repeated calls push the auto stop 3500 ms past the latest call
		// instead of queueing several stops.
		delayHandler.removeCallbacks( hideScanRunnable );
		delayHandler.postDelayed( hideScanRunnable, 3500L );
	}

	private void stopObjectTracking( int mode ) {
		if ( bottomIcon != null && bottomIcon.isSelected() ) {
			stopObjectTracking();
			showFaceAlert( getString( R.string.Manual_Mode ), null, R.drawable.allproj_menu_03_hover_selfie );
		}
	}

	private void setupZoomSeekBar( final boolean show ) {
		if ( zoomSeekBar == null )
			return;

		if ( cameraView.isZoomSupported() ) {
			delayHandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					// Waits up to 50 × 100 ms = 5 s for the camera to report a nonzero max zoom,
					// then carries on with whatever value it has.
					int retry = 50;
					while ( cameraView.getMaxZoom() == 0 ) {
						try {
							Thread.sleep( 100L );
						}
						catch ( InterruptedException e ) {
							e.printStackTrace();
						}
						if ( --retry <= 0 ) {
							break;
						}
					}
					// The listener is detached while the progress is set, so this programmatic
					// change is not taken as a user zoom.
					zoomSeekBar.setOnSeekBarChangeListener( null );
					zoomSeekBar.setProgress( getZoomProgress() );
					zoomSeekBar.setOnSeekBarChangeListener( zoomListener );
					if ( show ) {
						showSeekBarTemporarily();
					}
				}
			}, 100L );
		}
		else {
			zoomSeekBar.setVisibility( View.GONE );
		}
	}

	private void startCountdown( final int time ) {
		bleDevice.startDockStream();
		cameraController2.startCountdown( time, new CameraControl.CountdownListener() {
			@Override
			public void onStart() {
				countdownText.setVisibility( View.VISIBLE );
			}

			@Override
			public void onTick( final int tick ) {
				// Tick updates are posted to the UI thread. A tick of 0 still reaches showTipText
				// but leaves the number unchanged.
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						showTipText( countdownText, tick );
						if ( tick > 0 ) {
							countdownText.setText( "" + tick );
						}
					}
				} );
			}

			@Override
			public void onEnd() {
				countdownText.setText( "" );
				countdownText.setVisibility( View.GONE );
			}
		} );
	}

	private void stopRecording( boolean forceStop ) {
		// This uses the same 2000 ms unpaused minimum as stopOrRestartRecording. This path also
		// refreshes the dock and clears the move-fast state.
		if ( ( System.currentTimeMillis() - startTimeMillis - pausedDuration ) > 2000 || forceStop ) {
			if ( cameraView.isLiveSessionActive() ) {
				cameraView.stopLiveMode();
			}
			else {
				cameraView.stopRecording();
			}
			cameraModeHelper.resume();
			refreshStateUi();
			bleDevice.stopDockTask();
			bleDevice.refreshDock();
			resetMoveFastState();
		}
	}

	final void onCameraAction( int code ) {
		if ( cameraController2 == null ) {
			return;
		}
		else if ( code == 501 ) {
			cameraController2.pauseRecording();
		}
		else if ( code == 502 ) {
			cameraController2.resumeRecording();
		}
		else if ( code == 503 ) {
			cameraController2.stopRecording();
		}
		else if ( code == 504 ) {
			cameraController2.startLive();
		}
		else if ( code == 505 ) {
			enterObjectTrackMode();
		}
	}

	final void resetMode(int mode) {
		overlayLayout2.removeAllViews();
		hideControls2();
		resetFaceTracking();
		updatePanoramaButtons(mode);
	}

	private void readLiveTask() {
		String task = getIntent().getStringExtra( "Task" );
		if ( "LiveFacebook".equalsIgnoreCase( task ) ) {
			liveFacebookTask = true;
		}
		else if ( "LiveYouTube".equalsIgnoreCase( task ) ) {
			inMoveFast = true;
		}
		else if ( "LiveRestream".equalsIgnoreCase( task ) ) {
			isAutoFocusOn = true;
		}
		// autoStartDone is set when any of the three task names matched, ignoring case. A missing
		// extra leaves all four flags false.
		autoStartDone = liveFacebookTask || inMoveFast || isAutoFocusOn;
	}

	private void updatePanoramaButtons( int mode ) {
		// All three panorama buttons are disabled before any mode is handled.
		disableViews(
				findViewById( R.c.iv_smart_pano180 ),
				findViewById( R.c.iv_smart_pano180_center ),
				findViewById( R.c.iv_smart_pano360 )
		);

		// With the new panorama enabled, every panorama mode is refused at 90 or 270. Mode 20 is
		// refused at those angles in either case.
		if ( com.torrodor.config.AppConfig.getInstance().isNewPanorama() && ( orientation == 90 || orientation == 270 ) ) {
			showFaceAlert( getString( R.string.Invalid ), getString( R.string.noRecommand ), -1 );
			return;
		}

		View view;
		if ( mode == 10 ) {
			if ( panoramaController.isRunning() ) {
				dismissPanorama();
				// If the running panorama already matches the requested mode, dismissing it is the
				// whole action, so a second tap toggles it off.
				if ( panoramaController.getOrientation() == mode ) {
					return;
				}
			}
			view = findViewById( R.c.iv_smart_pano180 );
			handleDockAction( view, mode );
			return;
		}

		if ( mode == 20 ) {
			if ( orientation == 90 || orientation == 270 ) {
				showFaceAlert( getString( R.string.Invalid ), getString( R.string.noRecommand ), -1 );
				return;
			}
			if ( panoramaController.isRunning() ) {
				dismissPanorama();
				if ( panoramaController.getOrientation() == mode ) {
					return;
				}
			}
			view = findViewById( R.c.iv_smart_pano360 );
			handleDockAction( view, mode );
			return;
		}
		if ( mode == 40 ) {
			if ( panoramaController.isRunning() ) {
				dismissPanorama();
				if ( panoramaController.getOrientation() == mode ) {
					return;
				}
			}
			view = findViewById( R.c.iv_smart_pano180_center );
			handleDockAction( view, mode );
		}
	}

	private int zoomToProgress( int progress ) {
		double max = (double) zoomSeekBar.getMax();
		// Scales seek bar progress to camera zoom steps. With a bar max of 100 and a max zoom of
		// 60, progress 50 gives zoom 30.
		return (int) ( ( double ) progress * cameraView.getMaxZoom() / max );
	}

	private static class ItemViewHolder {
		ImageView icon;
		TextView label;
	}

	private static class CameraPreset {
		int width;
		int height;
	}

}
