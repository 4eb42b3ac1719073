/*
 * Keeps one Bluetooth LE link to nearby devices whose advertised name starts with "XH". A scan
 * thread runs LE scans in 3-second windows with 7-second gaps between them, and the scan callback
 * records each device in deviceMap and may queue an automatic connect. Connect, disconnect and
 * close requests are stored in mOpMode through setOpMode, and a worker thread carries them out.
 * The worker also drains sendList one write at a time, gated by mWriteState, which
 * onCharacteristicWrite updates. Outgoing data is split into MTU-sized packets with a four-byte
 * header, and addSubPackage reassembles incoming packets into events. A check thread sends
 * heartbeats and drops a silent link; all three threads stop once ThreadSN moves past the value
 * they started with.
 */
package com.evteza.gp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.ddp.BlePackage;
import com.evteza.gp.ddp.DdpPacket;
import com.evteza.gp.ddp.ExtHeader;
import com.evteza.gp.ddp.P2P;
import com.evteza.gp.event.EventDispatcherEnum;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleUtils3 {
	/**
	 * Created on the first getInstance call, which also runs init once.
	 */
	private static BleUtils3 inst;
	public BleUtils3() {
	}
	public static BleUtils3 getInstance() {

		if (null == inst) {
			inst = new BleUtils3();
			inst.init();
		}
		return inst;
	}
	
	// 设备列表
	public static Map<String, DeviceBean> deviceMap = new HashMap<String, DeviceBean>();
	/**
	 * The last complete DDP packet with mt 2103 for each connected device id; playInfoNotify below
	 * holds the same for mt 9701. Both are cleared by startService and stopService.
	 */
	public static Map<String, byte[]> deviceInfoNotifys = new HashMap<String, byte[]>();
	public static Map<String, byte[]> playInfoNotify = new HashMap<String, byte[]>();
	
	// 消息队列
	class BleMessage {
		/**
		 * Chooses the characteristic doSend writes to: true for packets from sendData(byte[]),
		 * false for the cmdKind variant and the heartbeat.
		 */
		public boolean isDDP;
		public byte[] data;
	}
	final static String TAG = "BLEUTILS3";
	
	/**
	 * The four characteristic UUIDs below sit in this service as two writer/notify pairs, one for
	 * DDP traffic and one for BIN traffic.
	 */
	public final static String UUID_SERVICE = "00000074-1972-1925-3022-077119514e44";
	public final static String UUID_DDP_WRITER = "01020074-1972-1925-3022-077119514e44";
	public final static String UUID_DDP_NOTIFY = "01010074-1972-1925-3022-077119514e44";
	public final static String UUID_BIN_WRITER = "02020074-1972-1925-3022-077119514e44";
	public final static String UUID_BIN_NOTIFY = "02010074-1972-1925-3022-077119514e44";
	/**
	 * Both descriptors are the standard Client Characteristic Configuration descriptor (0x2902),
	 * written to turn notifications on.
	 */
	public final static String UUID_DDP_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
	public final static String UUID_BIN_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Values of mConnectState. STATE_OFFLINE is set only by the check thread, just before it asks
	 * for a disconnect.
	 */
	public final static int STATE_DISCONNECTED = 0; // DISCONNECTED状态，说明无正在使用的设备ID
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	public final static int STATE_OFFLINE = 3;

	/**
	 * Any thread may add to this queue through addDataToSendQueue. The worker polls one entry each
	 * time the previous write has finished. A ConcurrentLinkedQueue lets add and poll run without
	 * a shared lock.
	 */
	private static Queue<BleMessage> sendList = new ConcurrentLinkedQueue<BleMessage>();

	WorkerThread workerThread;
	CheckThread checkThread;
	ScanThread scanThread;
	/**
	 * Cleared by stopService and set by startService; each thread loop and the connect wait test
	 * it.
	 */
	private static boolean inservice = true;
	private static BluetoothAdapter mAdapter;
	private static BluetoothDevice mDevice;
	private static String mDeviceId;

	static BluetoothGatt mGatt;
	static int mConnectState = STATE_DISCONNECTED;
	static BluetoothGattCharacteristic ddpWriter;
	static BluetoothGattCharacteristic ddpReader;
	static BluetoothGattCharacteristic binWriter;
	static BluetoothGattCharacteristic binReader;

	public static final int OP_NONE = 0;
	public static final int OP_CLOSE = 1;
	public static final int OP_DISCONN = 2;
	public static final int OP_CONNECT = 3;
	/**
	 * Holds at most one pending request. The worker reads it, runs it and sets it back to OP_NONE.
	 */
	static int mOpMode = OP_NONE;
	/**
	 * Generation counter. Each thread keeps the value it was built with and leaves its loop once
	 * ThreadSN differs.
	 */
	static int ThreadSN = 0;
	public final String NameFilter = "XH";
	/**
	 * runningScan is the requested scan state, and inScaning is whether the scanner is actually
	 * running; ScanThread brings the second into line with the first.
	 */
	static boolean runningScan = false;
	static boolean inScaning = false;

	/**
	 * Read by doConnect as the deviceMap key to connect to.
	 */
	static String devId_will_conn = "";
	static String devId_will_dis = "";
    /**
     * When true, the next complete DDP packet triggers one time-sync send, after which the flag is
     * cleared.
     */
    static boolean needSyncTime = false;
	
	/**
	 * Priority rules: OP_NONE accepts any request; a pending OP_CLOSE refuses everything; a
	 * pending OP_DISCONN refuses OP_CONNECT; any other request overwrites. For example, a pending
	 * OP_CONNECT followed by disConnect is replaced by OP_DISCONN, so the connect never runs.
	 * Returns false only when a request is refused.
	 */
	public synchronized boolean setOpMode(int m) {
		if (mOpMode == OP_NONE) {
			mOpMode = m;
			return true;
		} else if(mOpMode == OP_CLOSE){
			// close模式下，不能接收任何操作
			return false;
		} else if(mOpMode == OP_DISCONN && m == OP_CONNECT){
			// 断开模式下，不能接收连接请求
			return false;
		}else{
			mOpMode = m;
		}
		return true;
	}

	public static String getDeviceId() {
		return mDeviceId;
	}
	
	/**
	 * 发送连接成功消息
	 */
	public void sendState(){
		// Raises BLE_READY again only while the link is fully connected.
		if(mConnectState == STATE_CONNECTED){
			XApp.sendEvent(EventDispatcherEnum.BLE_READY,mDeviceId);
		}
	}

	/**
	 * Returns null rather than the possibly empty mDeviceId when there is no full connection.
	 */
	public static String getConnectDevice() {
		if(mConnectState == STATE_CONNECTED){
			return mDeviceId;
		}
		return null;
	}

	/**
	 * Calls the hidden BluetoothGatt.refresh method through reflection and returns its result.
	 * Returns false when gatt is null or when the lookup or the call throws, since getMethod
	 * throws instead of returning null.
	 */
	public static boolean refreshDeviceCache(BluetoothGatt gatt){
		 if(gatt!=null){
			 try {
				 Method refresh = gatt.getClass().getMethod("refresh");
				 if(refresh != null) {
					 return (Boolean) refresh.invoke(gatt);
				 }
			 }
			 catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
		return false;
	}

	/**
	 * Counts successful descriptor writes during setup and is reset in onServicesDiscovered. The
	 * first success starts the BIN subscription, and the second starts the MTU request.
	 */
	int notifySuccessTimes = 0;
	
	/**
	 * Setup runs through the callbacks in order: connected, then service discovery, then the DDP
	 * descriptor write, the BIN descriptor write, the MTU change and finally connectOver.
	 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			XLog.d(TAG, "BluetoothGattCallback：onConnectionStateChange \nstatus: "+status+"\nnewState: "+newState);									
			// Any other status or state, including a connect attempt that failed, is handled as
			// loss of the link. This is also where doConnect's wait loop sees STATE_DISCONNECTED.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				XLog.d(TAG, "设备连接上,开始扫描服务");
				mGatt = gatt;
				mGatt.discoverServices();
			} else {
				// The length check skips the events when the id was already cleared to "".
				if(mDeviceId!=null &&mDeviceId.length()>1){
					XApp.sendEvent(EventDispatcherEnum.BLE_OFFLINE, mDeviceId);
					DeviceBean bean = deviceMap.get(mDeviceId);
					if(bean!=null){
						bean.lastOnline = 0;
						bean.bleConn = false;
					}
					XApp.sendEvent(EventDispatcherEnum.BLE_DEVICE_OFFLINE, mDeviceId);
					
				}
				// mGatt is cleared here, so if this callback runs first, doDisconnect skips its
				// own close.
				gatt.close();
				mDeviceId = "";
				mConnectState = STATE_DISCONNECTED;
				mGatt = null;
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// Setting a final state releases the worker's WRITE_ING wait. A failed write also asks
			// for a disconnect, which the worker handles before the next send.
			if(status == BluetoothGatt.GATT_SUCCESS){
				mWriteState = WRITE_SUCCESS;;
			}else{
				mWriteState = WRITE_FAIALED;;
				setOpMode(OP_DISCONN);
				XLog.d(TAG, "写数据出错，关闭连接");
				
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			XLog.d(TAG, "onDescriptorWrite:"+status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notifySuccessTimes ++;
				// The first success belongs to the DDP descriptor written in onServicesDiscovered.
				// Android allows only one GATT operation in flight, so the BIN descriptor is
				// written only from this callback.
				if(notifySuccessTimes == 1){
					mGatt.setCharacteristicNotification(binReader, true);
					BluetoothGattDescriptor descriptor2 = binReader.getDescriptor(UUID.fromString(UUID_BIN_DESCRIPTOR));
					if(descriptor2 == null){
						XLog.d(TAG, "订阅消息通道失败，关闭连接");
						setOpMode(OP_DISCONN);
						return;
					}
					descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mGatt.writeDescriptor(descriptor2);
					return;
				
				}
				
				// Both channels are now subscribed. On API 21 and above, connectOver waits for
				// onMtuChanged.
				if(notifySuccessTimes == 2){
					XLog.d(TAG, "notifySuccessTimes = 2,准备MTU");
					
					//连接成功
					if(Build.VERSION.SDK_INT >= 21 ){
						mGatt.requestMtu(512);
					}else{
						connectOver();
					}
					
				}
			
			} else {
				setOpMode(OP_DISCONN);
				XLog.d(TAG, "订阅通知失败，关闭连接");
			}
			
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// The status argument is not checked; the setup depends only on whether the service is
			// found.
			BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
			if (service == null) {
				XLog.d(TAG, "找不到服务，关闭连接");
				setOpMode(OP_DISCONN);
				return;
			}else{
				XLog.d(TAG, "发现服务，准备建立消息通道");
			}
			
			ddpWriter = service.getCharacteristic(UUID.fromString(UUID_DDP_WRITER));
			ddpReader = service.getCharacteristic(UUID.fromString(UUID_DDP_NOTIFY));
			binWriter = service.getCharacteristic(UUID.fromString(UUID_BIN_WRITER));
			binReader = service.getCharacteristic(UUID.fromString(UUID_BIN_NOTIFY));
			
			// All four characteristics must exist, or the link is dropped.
			if (ddpReader == null || ddpWriter == null ||binReader == null || binWriter == null) {
				XLog.d(TAG, "建立消息通道失败，关闭连接");
				setOpMode(OP_DISCONN);
				return;
			}
			notifySuccessTimes = 0;
			mGatt.setCharacteristicNotification(ddpReader, true);
			BluetoothGattDescriptor descriptor = ddpReader.getDescriptor(UUID.fromString(UUID_DDP_DESCRIPTOR));
			if (descriptor == null) {
				XLog.d(TAG, "订阅消息通道失败，关闭连接");
				setOpMode(OP_DISCONN);
				return;
			}else{
				XLog.d(TAG, "订阅消息");
			}
			
		
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mGatt.writeDescriptor(descriptor);
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] ddppkg = characteristic.getValue();
			// Packets for a device missing from deviceMap are dropped. Each accepted packet
			// refreshes lastOnline, which the check thread's five-second timeout reads.
			DeviceBean bean = deviceMap.get(getDeviceId());
			if(bean == null){
				return;
			}
			bean.lastOnline = System.currentTimeMillis();
			if(characteristic == binReader){
				// A 4-byte BIN packet, the size of the heartbeat this side sends, only refreshes
				// lastOnline. addSubPackage would reject it anyway because it is under 5 bytes.
				if (ddppkg != null && ddppkg.length != 4) {
					try {
						addSubPackage(false,ddppkg);
                    }catch (Exception e){
						
                    }
                }
			}else{
				try {
					addSubPackage(true,ddppkg);
					
				} catch (Exception e) {
				}
			}
			
		}
		
			
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			XLog.d(TAG, "设置MTU完成="+mtu);
			
			// The 3-byte ATT header is taken off, so a 512 MTU gives 509 payload bytes. On
			// failure, MTU keeps its previous value, which is 20 at first.
			if(status ==  BluetoothGatt.GATT_SUCCESS){
				MTU = mtu - 3;
			}
			
			// The link is marked connected whether or not the MTU request succeeded.
			mConnectState = STATE_CONNECTED;
			//连接上之后，才进行标识
			mDevice = mGatt.getDevice();
			mDeviceId = mDevice.getName();
			connectOver();
		
		}
	};

	/**
	 * Payload bytes per write. sendData uses it to size packets, and addSubPackage uses it to size
	 * reassembly buffers.
	 */
	int MTU = 20;
	/**
	 * Names separated by semicolons of devices connected before, saved as UsedBleList. The scan
	 * callback auto-connects names found here.
	 */
	public String connectedList = "";
	/**
	 * The name last passed to disConnect. Auto-connect skips it until that device connects again.
	 */
	public String lastDisconnect = "";

	
	
	/**
	 * Only sets a flag; ScanThread acts on it within about 200 ms.
	 */
	public void startScan(){
		runningScan = true;
	}
	public void stopScan(){
		runningScan = false;
	}
	
	class ScanThread extends Thread {
		int tid = 0;
		public ScanThread(int id){
			tid = id;
		}
		
		@Override
		public void run() {
			XLog.d(TAG, "SCAN线程启动"+BleUtils3.inservice+",tid="+tid+",TSN:"+ThreadSN);
			long startScanTime = System.currentTimeMillis();
			long endScanTime = 0;
			while (!isInterrupted() && tid == ThreadSN && BleUtils3.inservice) {
				
				// Scanning was switched off while a window was open. Stopping it also starts the
				// idle gap.
				if(!runningScan && inScaning){
					XLog.d(TAG, "暂停扫描任务");
					mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
					inScaning = false;
					try {sleep(200);} catch (Exception e) {}
					endScanTime = System.currentTimeMillis();
					
				}else if(runningScan && !inScaning){
					// endScanTime starts at 0, so the first scan begins at once. After a stop at
					// t=10 000 ms, the next scan starts at t ≥ 17 000 ms.
					if(System.currentTimeMillis()-endScanTime >= 7000){
						XLog.d(TAG, "已过IDLE时间，开启扫描");
						inScaning = true;
						startScanTime = System.currentTimeMillis();
						// Clearing scanlist lets each device be reported once per window.
						scanlist.clear();
						mAdapter.getBluetoothLeScanner().startScan(scanCallback);
					}
					try {sleep(200);} catch (Exception e) {}
					
				}else if(runningScan && inScaning){
					long cTime = System.currentTimeMillis();
					// Each scan window lasts 3 seconds.
					if(cTime-startScanTime >= 3000){
						inScaning = false;
						XLog.d(TAG, "扫描超时，停止扫描");
						mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
						endScanTime = cTime;
					}
					try {sleep(200);} catch (Exception e) {}
					
				}else{
					try {sleep(200);} catch (Exception e) {}
				}
				
			}
			XLog.d(TAG, "SCAN线程已经结束");
		}
	}
	
	/**
	 * Runs every connect, disconnect, close and write, so GATT work is serialized on this thread.
	 * The one exception is connectGatt, which is posted to the main looper.
	 */
	class WorkerThread extends Thread {
		int tid = 0;
		public WorkerThread(int id){
			tid = id;
		}
		@Override
		public void run() {
			XLog.d(TAG, "WORKER线程启动，TID="+tid+",SID="+ThreadSN);
			while (!interrupted() && tid == ThreadSN && BleUtils3.inservice) {
				// Pending requests come before sending, in the order close, disconnect, connect.
				if (mOpMode == OP_CLOSE) {
					//处理关闭操作，需要断开连接
					doClose();
					// A close ends the thread; only a new startService brings a worker back.
					mOpMode = OP_NONE;
					return;
				} else if (mOpMode == OP_DISCONN) {
					doDisconnect();
					mOpMode = OP_NONE;
					continue;
				}else if(mOpMode == OP_CONNECT){
					doConnect();
					mOpMode = OP_NONE;
					continue;
				}else if(mConnectState == STATE_CONNECTED){
					// Waits while a write is outstanding. Success, failure, WRITE_READY or the
					// initial 0 each let the next packet go.
					if(mWriteState == WRITE_ING){
						try{sleep(2);}catch(Exception e){}
						continue;
					}else{
						//看看发送队列里是否有数据
						BleMessage wdata = sendList.poll();
						if (null == wdata) {
							try{sleep(5);}catch(Exception e){}
							continue;
						}
						doSend(wdata);	
					}
				}else{
					try{sleep(50);}catch(Exception e){}
				}
			}
			
			XLog.d(TAG, "WORKER线程已经结束");
		}
		
		/**
		 * Waits up to 31 checks, 10 ms apart, for onConnectionStateChange to set
		 * STATE_DISCONNECTED, then closes. mConnectState is changed only by that callback.
		 */
		public void doDisconnect(){
			XLog.d(TAG, "执行断开操作:" + getDeviceId());
			if(mGatt==null){
				return;
			}
			mGatt.disconnect();
			int loopCount = 30;
			while(loopCount>=0){
				loopCount--;
				if(mConnectState == STATE_DISCONNECTED){
					break;
				}
				try{sleep(10);}catch(Exception e){}
			}
			
			if (mGatt != null) {
				mGatt.close();
				try {
					sleep(100);
				} catch (Exception e) {
				}
			}
			mGatt = null;
			mDeviceId = "";
			mDevice = null;
		}
		
		public void doConnect(){
			//建立连接
			String did = devId_will_conn;
			XLog.d(TAG, "准备连接到:[" + did + "],当前链接："+getDeviceId()+",STATE:"+mConnectState);
			// An existing link to the same device is kept; a link to another device is dropped
			// first.
			if(mConnectState == STATE_CONNECTED){
				if(getDeviceId().equalsIgnoreCase(did)){
					XLog.d(TAG, "当前连接已存在");
					mOpMode = OP_NONE;
					return;
				}else{
					XLog.d(TAG, "已连接到:"+mDeviceId+",先断开");
					doDisconnect();
				}
			}
			
			mConnectState = STATE_CONNECTING;
			XLog.d(TAG, "关闭扫描");
			// Scanning is paused for the connect and resumed on every exit path of this method.
			stopScan();
			try{
				sleep(100);
			}catch(Exception e){
			}
			DeviceBean bean = deviceMap.get(did);
			long cTime = System.currentTimeMillis();
			long dTime = 0;
			if(bean!=null){
				dTime = cTime - bean.lastOnline;
			}else{
				dTime = cTime;
			}

			// The device must have been seen within 15 s. If it was last seen 20 000 ms ago, dTime
			// is 20000 > 15000, so the connect is abandoned and scanning resumes.
			if(bean == null || dTime > 15000){
				XLog.d(TAG, "最近没扫描到，放弃连接");
				mConnectState = STATE_DISCONNECTED;
				mOpMode = OP_NONE;
				startScan();
				return;
			}
			mDevice = bean.device;
			bean.lastOnline = System.currentTimeMillis();
			bean.bleState = 1;
			
			mDeviceId = did;
			// mGatt is assigned on the main thread, and the callbacks assign it again.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					mGatt = mDevice.connectGatt(XApp.self(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
				}
			});
			
			// Waits up to 100 × 100 ms = 10 s for the callbacks to reach CONNECTED or
			// DISCONNECTED. Stops sooner if the service is stopped.
			int loopCount = 0;
			while(inservice && loopCount<100){
				loopCount++;
				if(mConnectState == STATE_CONNECTED  || mConnectState == STATE_DISCONNECTED){
					break;
				}
				try {
					sleep(100);
				} catch (Exception e) {
				}
			}
			mOpMode = OP_NONE;
			if(mConnectState == STATE_CONNECTED){
				// Resets the write gate so sending does not wait on a WRITE_ING left from an
				// earlier link.
				mWriteState = WRITE_READY;
				bean.lastOnline = System.currentTimeMillis();
				XLog.d(TAG, "建立连接完成："+mDeviceId);
				
			} else {
				XLog.d(TAG, "建立连接失败,超时");
				doDisconnect();
			}
			
			startScan();
		}
		
		/**
		 * Closes without a disconnect call or any wait for a callback.
		 */
		public void doClose(){
			XLog.d(TAG, "DO CLOSE");
			if(mGatt==null){
				return;
			}
			mGatt.close();
			mGatt = null;
			try {
				sleep(100);
			} catch (Exception e) {
			}
			mDeviceId = "";
			mDevice = null;
		}
		
		public void doSend(BleMessage bm){
			// If the link is gone, the message has already been polled and is dropped.
			if(mGatt == null || ddpWriter == null || binWriter == null){
				return;
			}
			// The next message waits until onCharacteristicWrite ends this one; a write the stack
			// refuses gets no callback.
			mWriteState = WRITE_ING;
			if(bm.isDDP){
				ddpWriter.setValue(bm.data);
				if(!mGatt.writeCharacteristic(ddpWriter)) mWriteState = WRITE_FAIALED;
			}else{
				binWriter.setValue(bm.data);
				if(!mGatt.writeCharacteristic(binWriter)) mWriteState = WRITE_FAIALED;
			}
		}
	}
	
	/**
	 * Every 500 ms while connected, it queues a heartbeat every fourth tick (about every 2 s). It
	 * asks for a disconnect once the device's lastOnline is more than 5 s old.
	 */
	class CheckThread extends Thread {
		int tid = 0;
		public CheckThread(int id){
			tid = id;
		}
		
		@Override
		public void run() {
			XLog.d(TAG, "CHECK线程启动");
			int loopCheckTimes = 0;
			// Four zero bytes sent on the BIN channel; the receive side skips packets of this
			// length.
			byte[] heartData = new byte[4];
			while (!isInterrupted() && tid == ThreadSN && BleUtils3.inservice) {
				try {
					sleep(500);
				} catch (Exception e) {
				}
				loopCheckTimes++;
				if(deviceMap.isEmpty()){
					continue;
				}
				
				if(mConnectState != STATE_CONNECTED){
					continue;
				}
				
				if(loopCheckTimes % 4 == 0){
					addDataToSendQueue(false, heartData);
				}
				
				long lastOnline = System.currentTimeMillis() - 5000;
				DeviceBean bean = deviceMap.get(getDeviceId());
				if(bean!=null && bean.lastOnline >= lastOnline){
					continue;
				}
				XLog.d(TAG, "当前设备5秒钟没收到消息，断开连接");
				// With STATE_OFFLINE set, sendData stops queuing and the worker stops sending
				// until doDisconnect runs.
				mConnectState = STATE_OFFLINE;
				setOpMode(OP_DISCONN);
			}
			XLog.d(TAG, "CHECK线程已经结束");
		}
	}

	/**
	 * Names already reported in the current scan window.
	 */
	Map<String,String> scanlist = new HashMap<String,String>();
	private ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			BluetoothDevice bd = result.getDevice();
			String devName = bd.getName();
			if(TextUtils.isEmpty(devName)){
				return;
			}
			if(!devName.startsWith(NameFilter)){
				return;
			}
			
			// The name is trimmed after the prefix test, and a repeat within the same window is
			// ignored.
			devName = devName.trim();
			if(scanlist.containsKey(devName)){
				return;
			}
			scanlist.put(devName, "Y");
			XLog.d("BLEUTILS3","扫描到设备："+devName);
			// Firmware, factory, type and tag come from the first manufacturer-specific (0xFF)
			// item. The fallbacks set here apply when the item is missing, and each getter's own
			// fallback applies when the item is too short.
			byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
			int fw = 1000;
			int type = 100;
			int tag = 0;
			int fact = 1000;
			
			byte[] mfgData = getScanItem(scanRecord, 0xFF);
			if (mfgData != null) {
				fw = getFW(mfgData);
				fact = getFact(mfgData);
				type = getType(mfgData);
				tag = getTag(mfgData);
			}
			
            // An existing bean is reused so fields such as bleConn survive. bleState is reset only
            // on a new bean.
            DeviceBean deviceBean = deviceMap.get(devName);
			if(deviceBean == null){
				deviceBean = new DeviceBean();
				deviceBean.bleState = 0;
			}
			
			String mac = bd.getAddress();
			
			deviceBean.deviceId = devName;
			deviceBean.mac = mac;
			deviceBean.isBle = true;
			deviceBean.device = bd;
			deviceBean.lastOnline = System.currentTimeMillis();
			deviceBean.showTime = new SimpleDateFormat("HH:mm:ss").format(new Date(deviceBean.lastOnline));
			deviceBean.type = type;
			deviceBean.fw = fw;
			deviceBean.fact = fact;
			deviceBean.tag = tag;
			deviceBean.name = devName;
			deviceMap.put(devName, deviceBean);
			XApp.sendEvent(EventDispatcherEnum.BLE_DEVICE_ONLINE, deviceBean);

			XLog.d("BLEUTILS3","connectedList:"+connectedList+",lastDisconnect:"+lastDisconnect);
			
			// Auto-connect only when no request is pending, no link is up or being built, and a
			// substring search finds the name in connectedList but not in lastDisconnect.
			if (mOpMode == OP_NONE && mConnectState != STATE_CONNECTED && mConnectState != STATE_CONNECTING) {
				
				//设备名在连接列表
				if (connectedList.indexOf(devName) != -1) {
					//也不是最近一次手动断开的 
					if (lastDisconnect.indexOf(devName) == -1) {
						XLog.d("BLEUTILS3","将自动连接设备："+devName);
						devId_will_conn = devName;
						setOpMode(OP_CONNECT);
					}
				}
			}
			
		}

		@Override
		public void onScanFailed(int errorCode) {
			XLog.d(TAG, "扫描失败："+errorCode);
			
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {		
		}
	};

	/**
	 * Runs once from getInstance and loads the saved list of previously connected devices.
	 */
	public void init() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		connectedList = Settings.get().getString("UsedBleList","");
		
	}
	
	/**
	 * Tears down the link and clears all device maps. It then clears inservice and bumps ThreadSN
	 * so every thread loop exits, and interrupts the threads to wake them from sleep.
	 */
	public void stopService(){
		XLog.d(TAG, "关闭服务");
		
		if (!TextUtils.isEmpty(mDeviceId) && mGatt != null) {
			XLog.d(TAG, "断开连接："+mDeviceId);
			mGatt.disconnect();
			mGatt.close();
			refreshDeviceCache(mGatt);
			mGatt = null;
		}
		mDeviceId = "";
		mDevice = null;
		mConnectState = STATE_DISCONNECTED;
		deviceMap.clear();
		deviceInfoNotifys.clear();
		playInfoNotify.clear();
		mOpMode = OP_NONE;
		
		inservice = false;
		ThreadSN ++ ;
		
		
		if(workerThread != null && !workerThread.isInterrupted()){
				workerThread.interrupt();
				workerThread = null;
		}
		if(checkThread != null && !checkThread.isInterrupted()){
			checkThread.interrupt();
			checkThread = null;
		}
		
		if(scanThread != null && !scanThread.isInterrupted()){
			scanThread.interrupt();
			scanThread = null;
		}
	}
	
	/**
	 * Resets connection state and starts a fresh thread generation. Threads left from an earlier
	 * start exit because their tid no longer matches ThreadSN.
	 */
	public void startService(){
		XLog.d(TAG, "开启服务");
		if(!TextUtils.isEmpty(mDeviceId)&&mGatt!=null){
			mGatt.disconnect();
			if(mGatt!=null)
				mGatt.close();
			mGatt = null;
		}
		
		mDeviceId = "";
		mDevice = null;
		mConnectState = STATE_DISCONNECTED;
		deviceMap.clear();
		deviceInfoNotifys.clear();
		playInfoNotify.clear();
		mOpMode = OP_NONE;
		ThreadSN ++ ;
		inservice =  true;
		int sid = ThreadSN;
		XLog.d(TAG, "SID="+sid);
		workerThread = new WorkerThread(sid);
		workerThread.start();
		checkThread = new CheckThread(sid);
		checkThread.start();
		
		
		scanThread = new ScanThread(sid);
		scanThread.start();
	}
	
	/**
	 * Queues data on the BIN channel with a header: message number, total packet count, packets
	 * remaining after this one, and cmdKind. With MTU 20, each packet carries 16 bytes, so 40
	 * bytes gives 2 full packets and 8 left over: 3 packets with remaining counts 2, 1 and 0.
	 * Counts keep only their low byte.
	 */
	public void sendData(int cmdKind,byte[] data){
		if(mConnectState != STATE_CONNECTED){
			return;
		}
	
		int debug = 0;
		int dataSize = data.length;
		int dataPkesize = MTU - 4;
		int fullCount = dataSize / dataPkesize;
		int left = dataSize % dataPkesize;
		int packageCount = fullCount;
		if (left > 0) {
			packageCount++;
		}
		byte[] lastPkg = null;
		if (left > 0) {
			lastPkg = new byte[left+4];
		}
		// A new message number starts a new reassembly on the receiving side; the byte wraps after
		// 127 to negative values.
		myPn++;
		for (int i = 0; i < fullCount; i++) {
			// 每个分包独立分配，包含4字节包头
			byte[] pkg = new byte[MTU];
			pkg[0] = myPn;
			pkg[1] = (byte) packageCount;
			// When the length is an exact multiple of the payload size, the last full packet gets
			// 0 from this formula.
			pkg[2] = (byte) (packageCount - i - 1);
			pkg[3] = (byte) cmdKind;
			System.arraycopy(data, debug, pkg, 4, dataPkesize);
			debug += dataPkesize;
			addDataToSendQueue(false, pkg);
		}
		if (left > 0) {
			lastPkg[0] = myPn;
			lastPkg[1] = (byte) packageCount;
			lastPkg[2] = 0;
			lastPkg[3] = (byte) cmdKind;
			System.arraycopy(data, debug, lastPkg, 4, left);
			addDataToSendQueue(false, lastPkg);
		}
	}
	
	/**
	 * The header layout matches the one addSubPackage reads.
	 */
	synchronized void addDataToSendQueue(boolean isDDP,byte[] data){
		BleMessage bm = new BleMessage();
		bm.isDDP = isDDP;
		bm.data = data;
		sendList.add(bm);
	}

	/**
	 * Same framing as the cmdKind variant, but on the DDP channel with header byte 3 set to 0.
	 * Null input is ignored.
	 */
	public void sendData(byte[] data) {
		if(mConnectState != STATE_CONNECTED){
			return;
		}
		if(data == null){
			return;
		}
		int debug = 0;
		int dataSize = data.length;
		int dataPkesize = MTU - 4;
		int fullCount = dataSize / dataPkesize;
		int left = dataSize % dataPkesize;
		int packageCount = fullCount;
		if (left > 0) {
			packageCount++;
		}
		myPn++;
		for (int i = 0; i < fullCount; i++) {
			byte[] pkg = new byte[MTU];
			pkg[0] = myPn;
			pkg[1] = (byte) packageCount;
			pkg[2] = (byte) (packageCount - i - 1);
			pkg[3] = 0;
			System.arraycopy(data, debug, pkg, 4, dataPkesize);
			debug += dataPkesize;
			addDataToSendQueue(true, pkg);
		}
		if (left > 0) {
			byte[] pkg = new byte[left + 4];
			pkg[0] = myPn;
			pkg[1] = (byte) packageCount;
			pkg[2] = 0;
			pkg[3] = 0;
			System.arraycopy(data, debug, pkg, 4, left);
			addDataToSendQueue(true, pkg);
		}
	}

	/**
	 * Values of mWriteState, which gates the worker's send loop.
	 */
	public final static int WRITE_ING = 1;
	public final static int WRITE_SUCCESS = 2;
	public final static int WRITE_FAIALED = 3;
	public final static int WRITE_READY = 4;
	int mWriteState = 0;

	/**
	 * The argument is used as a deviceMap key, which holds advertised names. Returns true even
	 * when setOpMode refuses the request.
	 */
	public boolean connectToDevice(String address) {
		devId_will_conn = address;
		setOpMode(OP_CONNECT);
		return true;
	}
	
	/**
	 * Disconnects whatever link is current, whatever name is passed. Storing the name in
	 * lastDisconnect blocks auto-connect to it.
	 */
	public boolean disConnect(String bleName) {
		XLog.d(TAG, "主动断开"+bleName);
		devId_will_dis = bleName;
		lastDisconnect = bleName;
		setOpMode(OP_DISCONN);
		return true;
	}
	
	/**
	 * Moves the id to the end of connectedList: "A;B;C;" connecting B becomes "A;C;B;". Past 100
	 * characters, one oldest entry is dropped from the front. The list is then saved.
	 */
	public void connectOver() {
		//连接完成
		mConnectState = STATE_CONNECTED;
		XLog.d(TAG, "连接完成");
		if (connectedList.indexOf(mDeviceId) != -1) {
			
			connectedList = connectedList.replaceAll(mDeviceId + ";", "");
		}
		
		connectedList = connectedList.concat(mDeviceId + ";");
		if(connectedList.length()>100){
			int pos = connectedList.indexOf(";");
			if(pos>0){
				connectedList = connectedList.substring(pos + 1);
			}
		}
		
		if(lastDisconnect.indexOf(mDeviceId) != -1){
			lastDisconnect = "";
		}
		
		Settings.get().set("UsedBleList", connectedList);
		
		XApp.sendEvent(EventDispatcherEnum.BLE_READY, mDeviceId);
		DeviceBean bean = deviceMap.get(mDeviceId);
		if(bean != null){
			bean.bleConn = true;
			XApp.sendEvent(EventDispatcherEnum.BLE_DEVICE_ONLINE, bean);
		}
	}
	
	/**
	 * Builds a DDP packet of a 20-byte header followed by a TimeSync body. The offset is in
	 * minutes with the sign flipped, so UTC+8 (28 800 000 ms) gives -480. Time is in epoch
	 * seconds, and the DST flag is sent separately because ZONE_OFFSET leaves it out.
	 */
	public byte[] syncTime(){
		
		int zoffset = - Calendar.getInstance(Locale.getDefault()).get(Calendar.ZONE_OFFSET)/60/1000;
		P2P.TimeSync.Builder tsBuilder =  P2P.TimeSync.newBuilder();
		tsBuilder.setOffset(zoffset);
		int time = (int)(System.currentTimeMillis()/1000l);
		tsBuilder.setTime(time);
		
		boolean isDaylight = TimeZone.getDefault().inDaylightTime(new Date());
		if(isDaylight){
			tsBuilder.setDst(1);
		}else{
			tsBuilder.setDst(0);
		}
		
		byte[] tsBody = tsBuilder.build().toByteArray();
		ExtHeader hdr = new ExtHeader();
		hdr.flag = 240;
		hdr.mt = 2504;
		hdr.from = 4;
		hdr.osn = 1;
		hdr.rcode = 0;
		hdr.sn = 0;
		byte[] hdrBts = hdr.getBytes();
		byte[] ddppkg = new byte[tsBody.length+20];
		System.arraycopy(hdrBts, 0, ddppkg, 0, 20);
		System.arraycopy(tsBody, 0, ddppkg, 20, tsBody.length);

		return ddppkg;
	}

	/**
	 * One reassembly buffer per channel, so each channel holds one partial message at a time.
	 */
	private BlePackage bp_ddp = new BlePackage();
	private BlePackage bp_bin = new BlePackage();
	byte myPn = 0;

	/**
	 * Packets under 5 bytes (a header plus at least one byte) are ignored. A message number
	 * different from the buffer's discards the partial message and starts a new one. A message is
	 * complete when the buffer's psn reaches 0, which the sender sets on the last packet.
	 */
	public void addSubPackage(boolean isDDP, byte[] data) {
		if(data==null ||data.length < 5){
			return;
		}
		int pn = data[0] & 0xff;
		int psnMax = data[1] & 0xff;
		int psn = data[2] & 0xff;
		BlePackage bp = null;
		if (isDDP) {
			bp = bp_ddp;
		} else {
			bp = bp_bin;
		}
		
		if (pn != bp.msn) {
			bp.release();
			bp.init(pn, psnMax, MTU);
		}
		
		bp.addSub(psn, data);
		if (bp.psn == 0) {
			//发送数据
			if(isDDP){
				byte[] sbyte = bp.getDdpBuff();
				bp.release();
				// Extended DDP packets with mt 2103 or 9701 are cached for the current device
				// before every complete DDP message goes out as BLE_RECV.
				if(DdpPacket.isExtPacket(sbyte)){
					ExtHeader hdr = DdpPacket.getExtHeader(sbyte);
                    if(hdr == null){
                        return;
                    }
					if(hdr.mt == 2103){
						XLog.d("BLEUTILS3","RECV DEVICE INFO");
						deviceInfoNotifys.put(getDeviceId(), sbyte);
					}else if(hdr.mt == 9701){
						playInfoNotify.put(getDeviceId(), sbyte);
					}
                    
				}
				XApp.sendEvent(EventDispatcherEnum.BLE_RECV, sbyte);
                bp.release();
                if(needSyncTime){
                    sendData(syncTime());
                    needSyncTime = false;
                }
			}else{
				XApp.sendEvent(EventDispatcherEnum.BLE_SYNC,bp.flag,0,bp.getDdpBuff());
                bp.release();
			}
		}
	}
	
	/**
	 * Reads a big-endian 16-bit value from bytes 0–1 of the manufacturer data: 0x01, 0x02 gives
	 * 258. Returns 1000 if the data is shorter.
	 */
	public int getFW(byte[] scanRecord) {
		if (scanRecord == null || scanRecord.length < 2) {
			return 1000;
		}
		
		int tt = ((scanRecord[0] & 0xff) << 8);
		int bb = scanRecord[1] & 0xff;
		
		return tt | bb;
		
	}

	/**
	 * Bytes 2–3 in the same big-endian form; returns 1000 if the data is shorter.
	 */
	public int getFact(byte[] scanRecord) {
		if (scanRecord == null || scanRecord.length < 4) {
			return 1000;
		}
		
		int tt = ((scanRecord[2] & 0xff) << 8);
		int bb = scanRecord[3] & 0xff;
		
		return tt | bb;
		
	}

	/**
	 * Bytes 4–5 in the same big-endian form; returns 1000 if the data is shorter.
	 */
	public int getType(byte[] scanRecord) {
		if (scanRecord == null || scanRecord.length < 6) {
			return 1000;
		}
		
		int tt = ((scanRecord[4] & 0xff) << 8);
		int bb = scanRecord[5] & 0xff;
		
		return tt | bb;
		
	}

	/**
	 * Bytes 6–7 in the same big-endian form; returns 0 if the data is shorter.
	 */
	public int getTag(byte[] scanRecord) {
		if (scanRecord == null || scanRecord.length < 8) {
			return 0;
		}
		
		int tt = ((scanRecord[6] & 0xff) << 8);
		int bb = scanRecord[7] & 0xff;
		
		return tt | bb;
		
	}

	/**
	 * Walks the advertisement's [length][type][data] items and returns the data of the first item
	 * with the given type, or null. For 02 01 06 05 FF 12 34 56 78 and type 0xFF, the second item
	 * at index 3 gives 12 34 56 78. A zero length or an item running past the end stops the walk.
	 */
	public byte[] getScanItem(byte[] scanRecord,int findtype) {
		byte[] result = null;
		if (scanRecord == null) {
			return null;
		}
		int n = scanRecord.length;
		int i = 0;
		int dlen = 0;
		int adtype = 0;
		while (i < n) {
			dlen = (int)scanRecord[i] & 0xff;
			if (dlen == 0 || i + 1 + dlen > n) {
				break;
			}
			adtype = (int)scanRecord[i + 1] & 0xff;
			if (adtype == findtype) {
				result = new byte[dlen - 1];
				System.arraycopy(scanRecord, i + 2, result, 0, dlen - 1);
				break;
			}
			i = i + 1 + dlen;
		}
		return result;
	}
	
	
	
}
