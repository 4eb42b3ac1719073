/*
 * Configures a device onto a Wi-Fi network by encoding the SSID and password into the lengths of
 * UDP packets sent to the network broadcast address on port 10000, then waits for a reply. start()
 * builds the payload (password bytes, one random byte, SSID bytes), sets the state to in-progress
 * and launches two threads. One thread runs sendData, which repeats lead-in, magic, prefix and
 * data rounds. The other runs checkResult, which waits on port 10000 for a packet whose first byte
 * equals the random byte. The threads share airkissData.nRetCode as their stop signal, and setAP
 * must be called before start because start reads ssid and passwd.
 */
package com.evteza.gp.airkiss;

import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AirKissImpl implements UIEventListener {

	/**
	 * Result codes kept in nRetCode; AIRKISS_ING is the only value that keeps both the send loop
	 * and the receive loop running.
	 */
	public static final int AIRKISS_SUCCESS = 0;
	public static final int AIRKISS_TIME_OUT = 1;
	public static final int AIRKISS_ERROR = -1;
	public static final int AIRKISS_CANCEL = 3;
	public static final int AIRKISS_ING = 2;

	/**
	 * sendSocket uses any free port; recvSocket is bound to port 10000 with a 2-second timeout so
	 * checkResult can recheck the state while idle.
	 */
	private DatagramSocket sendSocket, recvSocket;
	/**
	 * One packet is reused for every send and only its data is replaced, so the target and port
	 * never change.
	 */
	private DatagramPacket dp;

	/**
	 * State shared by the two worker threads; only the first dataLen bytes of data are payload,
	 * and rand is the byte a device must echo back.
	 */
	class AirkissData {
		public byte[] data;
		public int dataLen;
		public int rand;
		public String ssid;
		public String passwd;
		public int nRetCode;
		public JSONArray clients;
		public String clientIp;
		public String deviceId;
	}

	InetAddress destAddress = null;
	/**
	 * Keyed by device IP, so a second DEVICE_ONLINE event from the same IP replaces the first; it
	 * is cleared at each start.
	 */
	Map<String, DeviceBean> deviceBeanMap = new HashMap<String, DeviceBean>();

	public AirKissImpl() {
		checkSocket();
	}

	public AirkissData airkissData = new AirkissData();

	public AirkissData getData() {
		return airkissData;
	}

	/**
	 * Receives events only between start and stop, the window in which the listener is registered.
	 */
	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		case EventDispatcherEnum.DEVICE_ONLINE:
			DeviceBean bean = (DeviceBean) msg.obj;
			XLog.d("DEVICE ON：" + bean.deviceId);
			deviceBeanMap.put(bean.ip, bean);
			break;
		}
	}

	public void setAP(String ssid, String pwd) {
		airkissData.ssid = ssid;
		airkissData.passwd = pwd;
	}

	/**
	 * Closing recvSocket while checkResult is blocked in receive makes receive throw a non-timeout
	 * exception, so that thread reports AIRKISS_ERROR.
	 */
	public void destory() {
		if (sendSocket != null) {
			if (sendSocket.isClosed() == false) {
				sendSocket.close();
			}
		}
		if (recvSocket != null) {
			if (recvSocket.isClosed() == false) {
				recvSocket.close();
			}
		}
	}

	/**
	 * Reopens only sockets that are null or closed, so calling it after destory restores them;
	 * creation errors are swallowed and leave the field as it was.
	 */
	public void checkSocket() {
		if (sendSocket == null || sendSocket.isClosed()) {
			try {
				sendSocket = new DatagramSocket();
			} catch (Exception e) {
			}
		}
		if (recvSocket == null || recvSocket.isClosed()) {
			try {
				recvSocket = new DatagramSocket(10000);
				recvSocket.setSoTimeout(2000);
			} catch (Exception e) {
			}
		}
		if (dp == null) {
			try {
				// The network's broadcast address, unless the setting gp.airkiss_host names another
				// (runs and tests here). The target is fixed once; later calls reuse it even after
				// destory.
				destAddress = InetAddress.getByName(System.getProperty("gp.airkiss_host", getBroadcast()));
				dp = new DatagramPacket(new byte[10], 10, destAddress, 10000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Yields 0..125, so the value survives the byte cast unchanged and matches a received byte
	 * exactly.
	 */
	private byte getRandomNum() {
		Random random1 = new Random();
		return (byte) random1.nextInt(126);
	}

	/**
	 * Bitwise CRC-8 over the low 8 bits of abyte: when the low bits of crc and input differ, the
	 * shifted crc gets 0x8C XORed in. Input 0x01 gives 0x8C after the first bit and 0x5E after all
	 * eight.
	 */
	private short calcrc_1byte(short abyte) {
		short crc_1byte = 0;
		short i;
		for (i = 0; i < 8; i++) {
			if (((crc_1byte ^ abyte) & 0x01) != 0) {
				crc_1byte = (short) ((short) (crc_1byte ^ 0x18) >> 1);
				crc_1byte |= 0x80;

			} else {
				crc_1byte = (short) (crc_1byte >> 1);
			}
			abyte = (short) (abyte >> 1);
		}
		return crc_1byte;
	}

	/**
	 * Only the packet length carries information, so the content is filler; the 6 ms pause spaces
	 * packets out.
	 */
	private int sendPacketAndSleep(int packetSize) {

		byte[] packet = new byte[packetSize];
		Arrays.fill(packet, (byte) 0x61);

		if (false == sendSocker(packet, packetSize)) {
			return -1;
		}

		try {
			Thread.sleep(6);
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Send errors are printed and swallowed, and the method returns true either way.
	 */
	private boolean sendSocker(byte[] data, int len) {
		dp.setData(data);
		try {
			sendSocket.send(dp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Chains the one-byte CRC: each step feeds the previous CRC XOR the next byte, over the first
	 * bytesize bytes only.
	 */
	private short calcrc_bytes(byte[] bytes, int bytesize) {
		short crc_bytes = 0;
		short i;
		for (i = 0; i < bytesize; i++) {
			crc_bytes = calcrc_1byte((short) (byte) (crc_bytes ^ bytes[i]));
		}
		return crc_bytes;
	}

	/**
	 * 50 rounds of lengths 1, 2, 3, 4 give 200 packets and at least 1.2 s of sleeps.
	 */
	public void sendLeadingPart() {

		for (int s = 0; s < 50; s++) {

			for (short i = 1; i <= 4; i++) {
				sendPacketAndSleep(i);
			}

		}
	}

	/**
	 * Only packet lengths carry information: each nibble goes in the low 4 bits and the high
	 * nibble tags its role (0x0..0x3 here, 0x4..0x7 in the prefix). For 8-byte password and 4-byte
	 * SSID, magic_code is 13, sent as 0x08 then 0x1D.
	 */
	private void sendMagicCode(String passwd, String sn) {

		int k = 0;

		byte[] ssid = sn.getBytes();
		// Lengths are in bytes of the default charset, so a non-ASCII character counts as more
		// than one.
		int magic_code = passwd.getBytes().length + ssid.length + 1;
		int[] sequence = new int[4];
		sequence[0] = (((magic_code >> 4) & 0x0F) | 0x00);
		// A zero high nibble is sent as 0x08 so no packet has length 0.
		if (sequence[0] == 0x00) {
			sequence[0] = 0x08;
		}
		sequence[1] = ((magic_code & 0x0F) | 0x10);

		short crc = calcrc_bytes(ssid, ssid.length);
		sequence[2] = (((crc >> 4) & 0x0F) | 0x20);
		sequence[3] = ((crc & 0x0F) | 0x30);

		for (k = 0; k < 4; k++) {
			sendPacketAndSleep(sequence[k]);
		}
	}

	/**
	 * Sends the password length and its CRC as four nibbles tagged 0x4..0x7. For an 8-byte
	 * password the CRC is 0xC2, giving lengths 0x40, 0x58, 0x6C, 0x72.
	 */
	private void sendPrefixCode(String passwd) {
		int i = 0;
		byte pwdlen = (byte) passwd.getBytes().length;
		int[] sequence = new int[4];
		sequence[0] = (((pwdlen >> 4) & 0x0F) | 0x40);
		sequence[1] = ((pwdlen & 0x0F) | 0x50);
		short crc = calcrc_1byte((short) pwdlen);
		sequence[2] = (((crc >> 4) & 0x0F) | 0x60);
		sequence[3] = ((crc & 0x0F) | 0x70);

		for (i = 0; i < 4; i++) {
			sendPacketAndSleep(sequence[i]);
		}
	}

	/**
	 * Sends one chunk of at most 4 bytes, since crclist holds the index plus 4 bytes. The CRC and
	 * index go as lengths 0x80..0xFF, and each data byte goes as 0x100 plus its unsigned value.
	 */
	private void sendSequence(int index, byte[] sequence) {
		int i = 0;
		int seqlen = sequence.length;

		byte[] crclist = new byte[5];
		crclist[0] = (byte) (index & 0xff);
		for (i = 0; i < seqlen; i++) {
			crclist[i + 1] = sequence[i];
		}

		short crc = calcrc_bytes(crclist, (short) (seqlen + 1));
		sendPacketAndSleep((crc | 0x80));
		sendPacketAndSleep((index | 0x80));
		for (i = 0; i < seqlen; i++) {
			sendPacketAndSleep((sequence[i] & 0xFF) | 0x100);
		}
	}

	/**
	 * Each outer round sends the lead-in, 20 magic codes, 20 prefix codes and 20 passes over all
	 * data chunks, then pauses 1 s. A 13-byte payload gives full chunks 0..2 and a 1-byte tail
	 * with index 3.
	 */
	public void sendData() {
		int num = 20;
		int j, k, n;

		int seqStartIndex = 0;
		int buf_len = 4;

		int datasize = airkissData.dataLen;

		int repeat = 0;

		// The state is checked only between groups, so a group that has begun is finished after a
		// cancel or success.
		while (airkissData.nRetCode == AIRKISS_ING) {

			sendLeadingPart();

			repeat = 0;

			while (repeat < num) {

				if (airkissData.nRetCode != AIRKISS_ING) {
					break;
				}

				sendMagicCode(airkissData.passwd, airkissData.ssid);
				repeat++;
			}

			repeat = 0;

			while (repeat < num) {

				if (airkissData.nRetCode != AIRKISS_ING) {
					break;
				}
				sendPrefixCode(airkissData.passwd);
				repeat++;
			}

			repeat = 0;

			while (repeat < num) {

				if (airkissData.nRetCode != AIRKISS_ING) {
					break;
				}

				byte[] buf = new byte[buf_len];

				// When this loop ends, k equals datasize / 4, which is the index used for the tail
				// chunk.
				for (k = 0; k < (datasize / buf_len); k++) {
					for (j = 0; j < buf_len; j++)
						buf[j] = airkissData.data[k * buf_len + j];
					sendSequence(k + seqStartIndex, buf);

				}

				if ((datasize % buf_len) != 0) {
					j = datasize % buf_len;
					byte[] buf1 = new byte[j];
					for (n = 0; n < j; n++)
						buf1[n] = airkissData.data[(k * buf_len) + n];
					sendSequence(k + seqStartIndex, buf1);

				}
				repeat++;
			}

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Runs on its own thread, and the local IP is read once so this device's own packets can be
	 * ignored.
	 */
	public void checkResult() {

		String ip = getLocalIpAddr();

		long starttime = System.currentTimeMillis();

		while (airkissData.nRetCode != AIRKISS_CANCEL) {

			// Any state other than in-progress or cancel ends the wait without sending an event.
			if (airkissData.nRetCode != AIRKISS_ING) {
				this.stop();
				return;
			}

			byte[] datasize = new byte[1024];
			DatagramPacket recvPacket = new DatagramPacket(datasize, datasize.length);

			try {
				recvSocket.receive(recvPacket);
			} catch (Exception e) {

				if (e instanceof SocketTimeoutException) {
					continue;
				} else {
					airkissData.nRetCode = AIRKISS_ERROR;
					XApp.sendEvent(EventDispatcherEnum.AIRKISS_ERROR);
					this.stop();
					return;
				}

			}

			// Only the first byte of the reply is examined, and a reply from any other host whose
			// first byte equals rand counts as success.
			byte[] recvbytes = recvPacket.getData();
			String RemoteIP = recvPacket.getAddress().getHostAddress();

			if (RemoteIP.equals(ip)) {
				// packets from this device itself are ignored
			} else if (recvbytes[0] == airkissData.rand) {
				airkissData.nRetCode = AIRKISS_SUCCESS;
				airkissData.clientIp = RemoteIP;
				XApp.sendEvent(EventDispatcherEnum.AIRKISS_SUCCESS);
				this.stop();
				return;
			}

		}

		// Reached only when cancel is seen at the loop top, up to 2 s after cancel() because of
		// the receive timeout.
		XApp.sendEvent(EventDispatcherEnum.AIRKISS_CANCEL);
		this.stop();
	}

	public int getResult() {
		return airkissData.nRetCode;
	}

	/**
	 * Null unless the run succeeded.
	 */
	public JSONArray getClients() {

		if (airkissData.nRetCode == AIRKISS_SUCCESS) {
			return airkissData.clients;
		} else {
			return null;
		}
	}

	public String getClientIp() {
		if (airkissData.nRetCode == AIRKISS_SUCCESS) {
			return airkissData.clientIp;
		} else {
			return null;
		}
	}

	/**
	 * Both threads notice the new state at their next check rather than at once.
	 */
	public void cancel() {
		airkissData.nRetCode = AIRKISS_CANCEL;
	}

	/**
	 * Only unregisters the listener and leaves the sockets open; checkResult calls it on every
	 * exit.
	 */
	public void stop() {
		XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, this);
	}

	/**
	 * The 1500-byte buffer limits password plus SSID to 1499 bytes. With password "pass1234" and
	 * SSID "home", data is 8 password bytes, the random byte and 4 SSID bytes, so dataLen is 13,
	 * matching the magic code.
	 */
	public void start() {
		deviceBeanMap.clear();
		XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, this);
		checkSocket();
		airkissData.data = new byte[1500];
		int datalen = 0;
		int random = getRandomNum();
		byte[] pwdbytes = airkissData.passwd.getBytes();
		for (byte by : pwdbytes)
			airkissData.data[datalen++] = by;
		airkissData.data[datalen++] = (byte) random;
		byte[] ssidbytes = airkissData.ssid.getBytes();
		for (byte by : ssidbytes)
			airkissData.data[datalen++] = by;
		airkissData.dataLen = datalen;
		airkissData.rand = (byte) random;
		// Set before the threads start so both loops enter on their first check.
		airkissData.nRetCode = AIRKISS_ING;
		new Thread() {
			@Override
			public void run() {
				sendData();
			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				checkResult();
			}
		}.start();

	}

	/**
	 * get broadcastaddress
	 * 
	 * @return
	 * @throws SocketException
	 */
	public static String getBroadcast() throws SocketException {

		for (Enumeration<NetworkInterface> niEnum = NetworkInterface
				.getNetworkInterfaces(); niEnum.hasMoreElements();) {
			NetworkInterface ni = niEnum.nextElement();
			if (!ni.isLoopback()) {
				for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {

					if (interfaceAddress.getBroadcast() != null) {
						// The address string starts with "/", so substring(1) drops it; the first
						// non-loopback interface with a broadcast address wins.
						return interfaceAddress.getBroadcast().toString().substring(1);
					}

				}
			}
		}
		// Reached when no interface reports a broadcast address.
		return null;

	}

	/**
	 * get localip
	 * 
	 * @return
	 */
	public static String getLocalIpAddr() {

		String address = null;

		String ip = null;
		Enumeration<NetworkInterface> nilist = null;
		try {
			nilist = NetworkInterface.getNetworkInterfaces();
			if (null == nilist) {
				return address;
			}
		} catch (SocketException ex) {

		}

		ArrayList<NetworkInterface> niList = Collections.list(nilist);

		// Each match overwrites address, so the last site-local IPv4 address on an up,
		// non-loopback, non-virtual interface is returned.
		for (NetworkInterface ni : niList) {
			try {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				} else if (ni.isVirtual()) {
					continue;
				}

			} catch (SocketException e) {
				e.printStackTrace();
			}

			Enumeration<InetAddress> ialist = ni.getInetAddresses();

			if (null == ialist) {
				continue;
			}

			ArrayList<InetAddress> iaList = Collections.list(ialist);

			for (InetAddress ia : iaList) {
				byte[] temp = ia.getAddress();
				byte a0 = temp[3];
				byte a1 = temp[2];
				byte a2 = temp[1];
				byte a3 = temp[0];
				if (ia.isLoopbackAddress() || !ia.isSiteLocalAddress()) {
					continue;
				}
				String hostAddress = ia.getHostAddress();

				// Addresses containing a colon are IPv6 and are skipped.
				if (hostAddress.indexOf(":") > -1) {
					continue;
				} else {
					try {

						// toString gives "host/address", so the part after the slash is the
						// address text.
						ip = ia.toString().split("/")[1];
					} catch (ArrayIndexOutOfBoundsException e) {
						ip = null;
					}

					address = ip;
				}
			}
		}

		return address;

	}

	public static void main(String[] args) {

	}

}
