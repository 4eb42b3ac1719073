package com.evteza.gp.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.LocationManager;

import com.evteza.gp.Wait;
import com.evteza.gp.XApp;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A BLE light for the tests, on Robolectric's Bluetooth shadows: a peripheral named XH..., with
 * the light's service and its four characteristics; the writes it gets are kept in order.
 */
public class BleLight {

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic ddpNotify = notifier(BleUtils.UUID_DDP_NOTIFY);
    public final BluetoothGattCharacteristic binNotify = notifier(BleUtils.UUID_BIN_NOTIFY);
    public final List<byte[]> ddpWrites = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> binWrites = Collections.synchronizedList(new ArrayList<>());
    public BluetoothGatt gatt;
    /** What the light advertises beside its name (null: nothing). */
    public ScanRecord record;

    public BleLight(String name, String mac) {
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
    }

    private static BluetoothGattCharacteristic notifier(String uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtils.UUID_DDP_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattCharacteristic writer(String uuid, List<byte[]> writes) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                writes.add(value.clone());
                return super.setValue(value);
            }
        };
    }

    /** What the controller page checks before it starts BLE: location on and its permissions. */
    public static void allowPageBle() {
        shadowOf(XApp.self().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(XApp.self()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Shows the light to the scan that the app runs. */
    public void advertise() {
        Wait.until("a running scan", this::advertiseIfScanning);
    }

    /** Shows the light to the app's scan if one runs now. */
    public boolean advertiseIfScanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback cb : scans) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, -50, 0));
        }
        return !scans.isEmpty();
    }

    /** Answers the app's heartbeat: a 4-byte BIN notification keeps the link alive. */
    public void heartbeat() {
        binNotify.setValue(new byte[4]);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, binNotify);
    }

    /** Answers the app's connection: link up, services, notifications, MTU 512. */
    public void acceptConnection() {
        Wait.until("a GATT connection", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUtils.UUID_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(ddpNotify);
        service.addCharacteristic(writer(BleUtils.UUID_DDP_WRITER, ddpWrites));
        service.addCharacteristic(binNotify);
        service.addCharacteristic(writer(BleUtils.UUID_BIN_WRITER, binWrites));
        shadowOf(gatt).addDiscoverableService(service);
        gatt.connect();
    }

    /** Notifies a message on the DDP or BIN channel in chunks of size bytes, each with the 4-byte chunk header. */
    public void notify(BluetoothGattCharacteristic channel, int msn, byte[] message, int size) {
        int count = (message.length + size - 1) / size;
        for (int i = 0; i < count; i++) {
            int len = Math.min(size, message.length - i * size);
            byte[] chunk = new byte[len + 4];
            chunk[0] = (byte) msn;
            chunk[1] = (byte) count;
            chunk[2] = (byte) (count - i - 1);
            System.arraycopy(message, i * size, chunk, 4, len);
            channel.setValue(chunk);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, channel);
        }
    }
}
