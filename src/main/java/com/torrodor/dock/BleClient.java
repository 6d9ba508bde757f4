/*
 * Drives one GATT connection to a BLE peripheral and exchanges short byte frames with it. connect
 * opens the link, and the callback then starts service discovery, enables notifications on two
 * characteristics of one service and sets connected. After a 500 ms delay it sends a first
 * command, chosen by deviceType: "1" for the dock, any other value for the remote. Notifications
 * go to the dock or remote data listener by deviceType, and drops go to the status listener. Every
 * send except sendStartCommand goes through writeBytes, and setActivity must be called before
 * connect.
 */
package com.torrodor.dock;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.torrodor.lib.Logger;

import java.util.List;
import java.util.UUID;

public class BleClient {

	/**
	 * Set true only after discovery succeeds and notifications are requested; cleared by
	 * disconnect, so any drop clears it. BluetoothManager2.getDockName reads it directly.
	 */
	public boolean connected = false;
	
	private static final UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID commandCharacteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID notifyCharacteristicUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice device;

	private int mConnectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Static, so every BleClient, including both clients held by BluetoothManager2, shares the
	 * Activity most recently passed to setActivity; connectGatt, Toasts and runOnUiThread all use
	 * it.
	 */
	private static Activity activity;
	private StatusListener statusListener = null;
	private DockDataListener dockDataListener = null;
	private RemoteDataListener remoteDataListener = null;
	/**
	 * Receives the raw value of each notification while deviceType is "1", on the GATT callback
	 * thread.
	 */
	public interface DockDataListener
	{
		void onDockData(byte[] value);
	}
	/**
	 * Receives notification values while deviceType is "2".
	 */
	public interface RemoteDataListener
	{
		void onRemoteData(byte[] value);
	}
	/**
	 * Receives the GATT status code when the link drops, moves to any other non-connected state,
	 * or lacks the expected service after discovery.
	 */
	public interface StatusListener
	{
		void onStatus(int status);
	}
	public void setDockDataListener(DockDataListener dockDataListener)
	{
		this.dockDataListener = dockDataListener;
	}
	public void setRemoteDataListener(RemoteDataListener remoteDataListener)
	{
		this.remoteDataListener = remoteDataListener;
	}
	public void setStatusListener(StatusListener statusListener)
	{
		this.statusListener = statusListener;
	}
	
	/**
	 * Called on the GATT callback thread when services are ready, before the first command is
	 * scheduled.
	 */
	public interface ReadyCallback {
		void onReady();
	}
	
	private SharedPreferences preferences;
	/**
	 * Set by connect; onServicesDiscovered and onCharacteristicChanged read it, so it must be
	 * non-null before any callback arrives.
	 */
	private String deviceType;
	private ReadyCallback readyCallback = null;
	/**
	 * Each Handler binds to the looper of the thread that constructs this client, so the delayed
	 * first commands run on that thread.
	 */
	private Handler dockHandler = new Handler();
	private Handler remoteHandler = new Handler();
	
	/**
	 * Set by onServicesDiscovered; every write targets it, and writeBytes returns false while it
	 * is null.
	 */
	private BluetoothGattCharacteristic commandCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private List<BluetoothGattDescriptor> descriptors;
	private BluetoothGattDescriptor descriptor;
	private BluetoothGattService service;
	
	/**
	 * Chooses between paired command tables in the sendPlatform methods: 180 selects one table,
	 * any other value the other.
	 */
	private int model = 0;
	/**
	 * Address of the current or pending link; disconnect and close reset it to empty, so a later
	 * connect to the same device goes ahead.
	 */
	private String address = "";
	private String name = "";

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// On connect, starts discovery through the stored mBluetoothGatt, and the result arrives
		// in onServicesDiscovered. Any other state tears the link down with disconnect and then
		// close, which nulls mBluetoothGatt, and then passes the raw status to statusListener if
		// one is set.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			
			
			
			Log.e("leon","onConnectionStateChange:"+status+":"+newState);
			
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				Log.i("BLEClient",  "Connected to GATT server.");
				Log.i("BLEClient",  "Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				Log.i("BLEClient", "Disconnected from GATT server.");
				connected = false;
				
				disconnect();
				close();
				
				if(statusListener==null)return;
				
				statusListener.onStatus(status);
			} else {
				// Intermediate states such as connecting or disconnecting are handled like a drop.
				mConnectionState = STATE_DISCONNECTED;
				disconnect();
				close();
				
				if(statusListener==null)return;
				
				statusListener.onStatus(status);
				
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Any status other than GATT_SUCCESS is only logged; the link stays open and connected
			// stays false.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				
				Log.e("leon","GATT_SUCCESS");
				
				service = mBluetoothGatt.getService(serviceUuid);
				// The peripheral lacks the expected service: the link is torn down, and the
				// listener gets the status, which in this branch is always GATT_SUCCESS.
				if(service==null)
				{
					
					mConnectionState = STATE_DISCONNECTED;
					disconnect();
					close();
						
					if(statusListener!=null)
					{
						statusListener.onStatus(status);
					}
					
					return;
				}
				
				commandCharacteristic = service.getCharacteristic(commandCharacteristicUuid);
				// Notifications are enabled locally on both characteristics, but only the notify
				// characteristic's descriptor is written to the peripheral.
				mBluetoothGatt.setCharacteristicNotification(commandCharacteristic, true);
				
				notifyCharacteristic = service.getCharacteristic(notifyCharacteristicUuid);
				mBluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
				
				descriptors = notifyCharacteristic.getDescriptors();
				// Relies on the notify characteristic having at least one descriptor, and writes
				// the enable value to the first one.
				descriptor = descriptors.get(0); 
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
				
				
				mConnectionState = STATE_CONNECTED;
				log("mConnectionState "+mConnectionState);
				
				// connected is set once the descriptor write has been queued, not when it
				// completes.
				connected = true;
				
				if(deviceType.equals("1"))
				{
					String address_dock = preferences.getString("Select_Dock_Address", "");
					
					log("address_dock:"+address_dock);
					
					// The update flag key is the fixed prefix followed by the stored selected
					// address. When the flag is true a Toast is posted to the UI thread, since
					// GATT callbacks arrive on a background thread.
					if (preferences.getBoolean("dockISPisUpdate"+address_dock, false))
					{	
						activity.runOnUiThread(new Runnable() 
						{
						    public void run(){
						    	Toast.makeText(activity,"Dock restart power！",Toast.LENGTH_LONG).show();
						    }
						});
						
					}
					
					onDockServicesReady();
				}
				else
				{
					String address_remote = preferences.getString("Select_Remote_Address", "");	

					log("address_remote:"+address_remote);
					
					if (preferences.getBoolean("remoteISPisUpdate"+address_remote, false))
					{
						activity.runOnUiThread(new Runnable() 
						{
						    public void run(){
						    	Toast.makeText(activity,"Remote restart power！",Toast.LENGTH_LONG).show();
						    }
						});
						
					}
					onRemoteServicesReady();
				}
			
			} else {
				
				Log.w("BLEClient","onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			
			
			// Routes each notification by deviceType; the matching listener must be set, and
			// values for any other type are dropped.
			if(deviceType.equals("1"))
			{
				onDockNotify(characteristic);
			}
			else if(deviceType.equals("2"))
			{
				onRemoteNotify(characteristic);
			}
		}

	};

	/**
	 * Signals readiness, then goes to the UI thread only to post sendStartCommand on dockHandler
	 * 500 ms later.
	 */
	private void onDockServicesReady()
	{
		if (readyCallback != null) 
			readyCallback.onReady();
		
		log("DOCK_GATT_SUCCESS");
		
		activity.runOnUiThread(new Runnable() 
		{
		    public void run(){
		    	
		    	dockHandler.postDelayed(new Runnable() 
				{
					public void run() 
					{
						sendStartCommand();

					}
					
				}, 500);
		    	
		    }
		});
		
	}
	
	/**
	 * Same sequence as the dock path, but the delayed command is sendOp51 on remoteHandler.
	 */
	private void onRemoteServicesReady()
	{
		if (readyCallback != null) 
			readyCallback.onReady();
		
		log("REMOTE_GATT_SUCCESS");
		
		activity.runOnUiThread(new Runnable() 
		{
		    public void run(){
		    	remoteHandler.postDelayed(new Runnable() 
				{
					public void run() 
					{
						sendOp51();
					}
					
				}, 500);
		    	
		    }
		});
		
		
	}
	
	private void onDockNotify(BluetoothGattCharacteristic characteristic)
	{
		// Passes the characteristic's current value array straight to the listener, which must be
		// non-null here.
		byte[] buffer = characteristic.getValue();

		dockDataListener.onDockData(buffer);
	}
	
	private void onRemoteNotify(BluetoothGattCharacteristic characteristic)
	{
		byte[] buffer = characteristic.getValue();
		remoteDataListener.onRemoteData(buffer);
	}

	private void log(String msg)
	{
		Logger.logDebug(msg);
		
	}
	

	// Approximates afterI/beforeI with a pair of byte values when either side exceeds 255.
	private static byte[] toRatioBytes(int afterI, int beforeI) {
		// Drops afterI's sign. When afterI is zero, or both values are at most 255, they are sent
		// as they are: (100, 50) gives {100, 50}. beforeI is cast without a range check, so only
		// its low eight bits survive and (0, 300) gives {0, 44}.
		byte[] bytesRatio = new byte[2];
		
		afterI = Math.abs(afterI);
		if(afterI==0||((afterI<=255)&&(beforeI<=255)))
		{
			bytesRatio[0] = (byte) afterI;
			bytesRatio[1] = (byte) beforeI;
		}
		else
		{
			float afterF = (float)afterI;
			float beforeF = (float)beforeI;
			
			float ratio = afterF/beforeF;
			// If beforeI is 0 the ratio is infinite, no difference is smaller than
			// Float.MAX_VALUE, and {0, 0} is returned.
			float bestDiff = Float.MAX_VALUE;
			
			// Scans every pair with i and j in 1..254, i outer, and keeps the first pair with the
			// smallest difference, returning early on an exact match. For (600, 200) the ratio is
			// 3.0: {1, 1} and then {2, 1} are each bettered, and {3, 1} returns at once.
			for(int i=1;i<255;i++)
			{
				for(int j=1;j<255;j++)
				{
					float pairRatio = (float) i/(float) j;
					float diff = Math.abs(pairRatio - ratio);
					if(diff<bestDiff){
						// Java bytes are signed, so values 128..254 are stored as negative bytes
						// with the same bit pattern.
						bytesRatio[0] = (byte) i;
						bytesRatio[1] = (byte) j;
						if(diff==0)
						{
							return bytesRatio;
						}
						bestDiff = diff;
					}
				}
			}
		}
		
		
		
		return bytesRatio;
	}

	public boolean sendOp48Alt() {
		return writeBytes(IspCommands.cmdOp48Alt);
	}

	public boolean sendOp18() {
		return writeBytes(IspCommands.cmdOp18);
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection.
	 * The disconnection result will be reported through the callback.
	 */
	public void disconnect() {
		// With no GATT object this returns early and leaves connected and address unchanged.
		if (mBluetoothGatt == null) {
			log("BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.disconnect();
		connected = false;
		address = "";
	}
	/**
	* After using a given BLE device, the app must call this method to ensure resources
	* are released properly.
	*/
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}

		// Nulling the reference makes later writes return false and later disconnect or close
		// calls return early.
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		address = "";
	}

	public String getAddress()
	{
		return address;
	}
	
	public void setModel(int model)
	{
		this.model = model;
	}
	
	public void setActivity(Activity activity)
	{
		BleClient.activity = activity;
		// Preferences must be set before discovery finishes, because
		// onServicesDiscovered reads them.
		preferences = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
	}
	
	public void connect(BluetoothDevice device,String  deviceType)
	{
		Log.e("leon","Connect:"+address+"->"+device.getAddress());
		// Does nothing when address already matches the device, so repeated calls keep the current
		// or pending link. Otherwise the old link is disconnected and closed first, and only then
		// is address replaced.
		if(!address.equals(device.getAddress()))
		{
			disconnect();
			close();
			address = device.getAddress();
			this.device = device;
			this.deviceType = deviceType;
			// autoConnect is false, so this is a direct attempt, with the static activity as
			// Context; results arrive in mGattCallback.
			mBluetoothGatt = device.connectGatt(activity, false, mGattCallback);
		}
		
		
	}
	
	
	public void setReadyCallback(ReadyCallback readyCallback)
	{
		this.readyCallback = readyCallback;
	}
	
	
	////////////////////////////commands
	public boolean sendByteCommand(byte command)
	{
		// command goes at index 2, and the other five bytes are fixed.
		byte[] bytes =
		{ (byte) 0x05, (byte) 0xaf, command, (byte) 0x0a, (byte) 0x00, (byte) 0x0a };
		return writeBytes(bytes);
	}

	public boolean sendByteIntCommand(byte command, int value)
	{
		// value keeps only its low eight bits, so 300 is sent as 44.
		byte[] bytes =
		{ (byte) 0x05, (byte) 0xaf, command, (byte) 0x0a, (byte) 0x00, (byte) value };
		return writeBytes(bytes);
	}

	public boolean sendFourByteCommand(byte command, int v1, int v2, int v3)
	{
		// Builds the same frame as sendRawCommand; v1, v2 and v3 are each cut to eight bits.
		byte[] bytes =
		{ (byte) 0x05, (byte) 0xaf, command, (byte) v1, (byte) v2, (byte) v3 };
		return writeBytes(bytes);
	}


	public boolean sendOp101Ratio(int afterI, int beforeI)
	{
		// The assignment does not copy the array, so the ratio pair is written into bytes 3 and 4
		// of the array IspCommands.cmdOp101 refers to, and stays there until the next call
		// overwrites it.
		byte[] cmdOp101Ratio = IspCommands.cmdOp101;
		byte[] bytesRatio = toRatioBytes(afterI, beforeI);
		
		cmdOp101Ratio[3] = bytesRatio[0];
		cmdOp101Ratio[4] = bytesRatio[1];
		
		return writeBytes(cmdOp101Ratio);
	}

	public boolean sendOp33Triple(int v1, int v2, int v3)
	{
		byte[] commandOp33 = IspCommands.cmdOp33;
		// Bytes 3 to 5 of the array IspCommands.cmdOp33 refers to are overwritten in place and
		// keep these values afterwards.
		commandOp33[3] = (byte) v1;
		commandOp33[4] = (byte) v2;
		commandOp33[5] = (byte) v3;
		return writeBytes(commandOp33);
	}

	public boolean sendToggleCommand(boolean status)
	{
		// true sends cmdOp18Sub1Pair and false sends cmdOp18Sub1Zero.
		return writeBytes(status ? IspCommands.cmdOp18Sub1Pair : IspCommands.cmdOp18Sub1Zero);
	}

	// ----------------------------------------------------------------------------
	public void sendStartCommand()
	{
		// Checks only mBluetoothGatt, so commandCharacteristic must already have been set by
		// discovery; unlike writeBytes, it neither logs nor reports whether the write was queued.
		if(mBluetoothGatt==null)
			return;
		
		byte[] bytes = IspCommands.cmdStart;		
		commandCharacteristic.setValue(bytes);
		mBluetoothGatt.writeCharacteristic(commandCharacteristic);
	}

	/**
	 * Synchronized on this client, so concurrent callers cannot interleave setValue and
	 * writeCharacteristic on the one characteristic. Returns false before discovery or once
	 * mBluetoothGatt is null; otherwise it returns whether Android began the write, not whether
	 * the peripheral received it.
	 */
	public synchronized boolean writeBytes(byte[] bytes)
	{
		if (commandCharacteristic != null) {
			if (mBluetoothGatt != null) {
				commandCharacteristic.setValue(bytes);
				boolean result = mBluetoothGatt.writeCharacteristic(commandCharacteristic);
				

				// Logs the frame as spaced uppercase hex, so {0x05, 0xaf} prints as "05 AF ".
				final StringBuilder stringBuilder = new StringBuilder(bytes.length);
				for (byte byteChar : bytes)
					stringBuilder.append(String.format("%02X ", byteChar));
				Log.e("leon", "leonWriteCmd:" + stringBuilder+" result:"+result);
				
				
				return result;
			}
		}

		return false;
	}
	
	public boolean writeBytesPrefix(byte[] bytes, int length)
	{
		// length must not exceed bytes.length, or the copy throws ArrayIndexOutOfBoundsException;
		// a length of 0 sends an empty value.
		byte[] prefixBytes = new byte[length];

		for (int i = 0; i < length; ++i)
			prefixBytes[i] = bytes[i];
		return writeBytes(prefixBytes);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp31Command(byte command)
	{
		byte[] commandOp31 = IspCommands.cmdOp31;
		
		// Overwrites index 5 of the array IspCommands.cmdOp31 refers to; the byte stays there for
		// later calls.
		commandOp31[5] = command;
		return writeBytes(commandOp31);
	}

	public boolean sendIspWriteVersion(byte b, int v)
	{
		log("ISP Write Version");
		// Built inline, so nothing shared is changed; v keeps only its low eight bits and follows
		// b.
		byte[] bytes =
		{ (byte) 0x05, (byte) 0xaf, (byte) 0x9f, (byte) 0x00, b, (byte) v };
		return writeBytes(bytes);
	}

	public boolean sendRawCommand(byte command, int v1, int v2, int v3)
	{
		byte[] bytes =
		{ (byte) 0x05, (byte) 0xaf, command, (byte) v1, (byte) v2, (byte) v3 };
		return writeBytes(bytes);
	}

	public boolean sendOp99Word(int v)
	{
		byte[] cmdOp99Full = IspCommands.cmdOp99;
		
		// Splits v into two bytes, high byte first, at indices 3 and 4: 300 gives 0x01 and 0x2C,
		// and bits above the lowest sixteen are dropped.
		cmdOp99Full[3] = (byte) ((v & 0xff00) >> 8);
		cmdOp99Full[4] = (byte) (v & 0xff);
		return writeBytes(cmdOp99Full);
	}

	public boolean sendOp102Ratio(int afterI, int beforeI)
	{
		byte[] cmdOp102Ration = IspCommands.cmdOp102;
		byte[] bytesRatio = toRatioBytes(afterI, beforeI);
		
		cmdOp102Ration[3] = bytesRatio[0];
		cmdOp102Ration[4] = bytesRatio[1];
		
		return writeBytes(cmdOp102Ration);
	}

	public boolean sendPlatformOp36(int v1, int v2, int v3)
	{
		byte[] commandPlatform;

		// model 180 writes into cmdOp36 and any other model into cmdOp34; sendPlatformOp34 swaps
		// the two.
		if (model == 180)
		{
			commandPlatform = IspCommands.cmdOp36;
		}
		else
		{
			commandPlatform = IspCommands.cmdOp34;
		}

		commandPlatform[3] = (byte) v1;
		commandPlatform[4] = (byte) v2;
		commandPlatform[5] = (byte) v3;
		return writeBytes(commandPlatform);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp100Word(int v)
	{
		byte[] cmdOp100Full = IspCommands.cmdOp100;

		// Same two-byte split as sendOp99Word, written into the array IspCommands.cmdOp100 refers
		// to.
		cmdOp100Full[3] = (byte) ((v & 0xff00) >> 8);
		cmdOp100Full[4] = (byte) (v & 0xff);
		return writeBytes(cmdOp100Full);
	}

	public boolean sendOp103Ratio(int afterI, int beforeI)
	{
		byte[] cmdOp103Ration = IspCommands.cmdOp103;
		// Same ratio packing as sendOp101Ratio, into indices 3 and 4 of cmdOp103.
		byte[] bytesRatio = toRatioBytes(afterI, beforeI);
		cmdOp103Ration[3] = bytesRatio[0];
		cmdOp103Ration[4] = bytesRatio[1];
		
		return writeBytes(cmdOp103Ration);
	}

	public boolean sendTripleCommand(int v1, int v2, int v3)
	{
		byte[] commandTriple = IspCommands.cmdTriple;

		// Overwrites indices 3 to 5 of the array cmdTriple refers to, low eight bits of each
		// value.
		commandTriple[3] = (byte) v1;
		commandTriple[4] = (byte) v2;
		commandTriple[5] = (byte) v3;
		return writeBytes(commandTriple);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp51()
	{
		// Also sent automatically 500 ms after a remote's services are ready.
		return writeBytes(IspCommands.cmdOp51);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp101AltWord(int v)
	{

		byte[] cmdOp101Full = IspCommands.cmdOp101Alt;

		// Uses cmdOp101Alt, an array other than the cmdOp101 that sendOp101Ratio fills, with the
		// same two-byte split as sendOp99Word.
		cmdOp101Full[3] = (byte) ((v & 0xff00) >> 8);
		cmdOp101Full[4] = (byte) (v & 0xff);
		return writeBytes(cmdOp101Full);
	}

	public boolean sendOp104Ratio(int afterI, int beforeI)
	{
		byte[] cmdOp104Ration = IspCommands.cmdOp104;
		// Same ratio packing as sendOp101Ratio, into cmdOp104.
		byte[] bytesRatio = toRatioBytes(afterI, beforeI);
		cmdOp104Ration[3] = bytesRatio[0];
		cmdOp104Ration[4] = bytesRatio[1];
		
		return writeBytes(cmdOp104Ration);
	}

	public boolean sendPlatformOp34(int v1, int v2, int v3)
	{
		byte[] commandPlatform;

		// Mirror of sendPlatformOp36: model 180 uses cmdOp34 and any other model cmdOp36.
		if (model == 180)
		{
			commandPlatform = IspCommands.cmdOp34;
		}
		else
		{
			commandPlatform = IspCommands.cmdOp36;
		}

		commandPlatform[3] = (byte) v1;
		commandPlatform[4] = (byte) v2;
		commandPlatform[5] = (byte) v3;
		return writeBytes(commandPlatform);
	}

	public boolean sendOp63()
	{
		return writeBytes(IspCommands.cmdOp63);
	}

	public boolean sendOp44Sub1(int value)
	{
		byte[] cmdOp44 = IspCommands.cmdOp44Sub1;
		// value overwrites index 5 of cmdOp44Sub1 and stays there for later sends.
		cmdOp44[5] = (byte) value;
		return writeBytes(cmdOp44);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp37Triple(int v1, int v2, int v3)
	{
		byte commandOp37[] = IspCommands.cmdOp37;

		// Indices 3 to 5 of cmdOp37 are overwritten in place.
		commandOp37[3] = (byte) v1;
		commandOp37[4] = (byte) v2;
		commandOp37[5] = (byte) v3;
		return writeBytes(commandOp37);
	}

	public boolean sendOpNeg18Sub1()
	{
		return writeBytes(IspCommands.cmdOpNeg18Sub1);
	}

	public boolean sendOp19(int value)
	{
		
		byte[] cmdOp19Add = IspCommands.cmdOp19;
		// value overwrites index 5 of cmdOp19 in place.
		cmdOp19Add[5] = (byte) value;
		return writeBytes(cmdOp19Add);
	}

	// ----------------------------------------------------------------------------
	public boolean sendPlatformOp40(int v1, int v2, int v3)
	{
		byte[] commandPlatform;

		// model 180 uses cmdOp40 and any other model cmdOp38; sendPlatformOp38 swaps the two.
		if (model == 180)
		{
			commandPlatform = IspCommands.cmdOp40;
		}
		else
		{
			commandPlatform = IspCommands.cmdOp38;
		}

		commandPlatform[3] = (byte) v1;
		commandPlatform[4] = (byte) v2;
		commandPlatform[5] = (byte) v3;
		return writeBytes(commandPlatform);
	}

	public boolean sendOpNeg18Sub2()
	{
		return writeBytes(IspCommands.cmdOpNeg18Sub2);
	}

	public boolean sendOp39Triple(int v1, int v2, int v3)
	{
		byte commandOp39[] = IspCommands.cmdOp39;

		// Indices 3 to 5 of cmdOp39 are overwritten in place.
		commandOp39[3] = (byte) v1;
		commandOp39[4] = (byte) v2;
		commandOp39[5] = (byte) v3;
		return writeBytes(commandOp39);
	}

	public boolean sendOp41()
	{
		return writeBytes(IspCommands.cmdOp41);
	}

	// ----------------------------------------------------------------------------
	public boolean sendPlatformOp38(int v1, int v2, int v3)
	{
		byte[] commandPlatform;

		// Mirror of sendPlatformOp40: model 180 uses cmdOp38 and any other model cmdOp40.
		if (model == 180)
		{
			commandPlatform = IspCommands.cmdOp38;
		}
		else
		{
			commandPlatform = IspCommands.cmdOp40;
		}

		commandPlatform[3] = (byte) v1;
		commandPlatform[4] = (byte) v2;
		commandPlatform[5] = (byte) v3;
		return writeBytes(commandPlatform);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp22()
	{
		// Fixed frames from here on are sent as the arrays currently hold them; each returns false
		// before discovery sets the command characteristic.
		return writeBytes(IspCommands.cmdOp22);
	}

	public boolean sendOp23()
	{
		return writeBytes(IspCommands.cmdOp23);
	}

	public boolean sendOp24()
	{
		return writeBytes(IspCommands.cmdOp24);
	}

	public boolean sendOp97()
	{
		return writeBytes(IspCommands.cmdOp97);
	}

	public boolean sendOp98()
	{
		return writeBytes(IspCommands.cmdOp98);
	}

	public boolean sendOp13()
	{
		return writeBytes(IspCommands.cmdOp13);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp44()
	{
		return writeBytes(IspCommands.cmdOp44);
	}

	public boolean sendOp47()
	{
		return writeBytes(IspCommands.cmdOp47);
	}

	public boolean sendOp48()
	{
		return writeBytes(IspCommands.cmdOp48);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp61()
	{
		return writeBytes(IspCommands.cmdOp61);
	}

	public boolean sendOp62()
	{
		return writeBytes(IspCommands.cmdOp62);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp10()
	{
		// Returns writeBytes' result, so false means the write was not started.
		return writeBytes(IspCommands.cmdOp10);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp58()
	{
		return writeBytes(IspCommands.cmdOp58);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp6()
	{
		return writeBytes(IspCommands.cmdOp6);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp54Alt()
	{
		return writeBytes(IspCommands.cmdOp54Alt);
	}

	// ----------------------------------------------------------------------------
	public boolean sendSimpleCommand()
	{
		return writeBytes(IspCommands.cmdSimple);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp47Alt()
	{
		return writeBytes(IspCommands.cmdOp47Alt);
	}

	// ----------------------------------------------------------------------------
	public boolean sendOp54()
	{
		// Like every send here, this needs a connection whose discovery has finished, or it
		// returns false.
		return writeBytes(IspCommands.cmdOp54);
	}

	
}
