package com.garbezo.plugins.wyobiaccess.lib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanRecord;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.garbezo.plugins.wyobiaccess.lib.comms.Event;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BluetoothDisableException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.ScanThrottleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.UninitializedBluetoothManagerException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.location.LocationServicesDisabledException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.BluetoothPermissionException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.LocationPermissionException;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to manage Bluetooth Connections and permissions i.e. System Location, Application Location and Allowing Scan to process.
 */
public class BluetoothManager {

    public final static String GATE_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";

    public enum BLUETOOTH_STATE { BLUETOOTH_DISABLED, BLUETOOTH_PERMISSION_REQUIRED, LOCATION_PERMISSION_REQUIRED }
    public final static int REQUEST_BLUETOOTH_ENABLE = 1000;
    public final static int REQUEST_BLUETOOTH_PERMISSION = 1001;
    public final static int REQUEST_LOCATION_PERMISSION = 1002;
    private static final String TAG = "BluetoothManager";
    private MutableLiveData<BLUETOOTH_STATE> mNotifyState;
    private Context mCtx;
    private MutableLiveData<Event<Throwable>> mOnScanError;
    private RxBleClient mClient;
    private BluetoothAdapter mAdapter;
    private static BluetoothManager mInstance;
    private long mLastScanned;
    private Semaphore mScanLock;


    /**
     * Constructor
     * @param ctx
     */
    private BluetoothManager(Context ctx) {
        // RxBleClient and the stored context both use the application context, so the singleton
        // never holds on to an Activity passed to init.
        mClient = RxBleClient.create(ctx.getApplicationContext());
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mCtx = ctx.getApplicationContext();
        mNotifyState = new MutableLiveData<>();
        mOnScanError = new MutableLiveData<>();
        // One permit: at most one filtered scan from scan(ctx, deviceName, address, timeout) runs
        // at a time, and the permit is returned in doFinally when that scan ends.
        mScanLock = new Semaphore(1);
    }

    /**
     * Initializes the Bluetooth Manager
     * @param ctx
     */
    public static void init(Context ctx){
        // Only the first call builds the instance; later calls keep it even when given another
        // context. Until init runs, getInstance returns null.
        if(mInstance == null)
            mInstance = new BluetoothManager(ctx.getApplicationContext());
    }

    /**
     * Gets the Bluetooth Manager Instance
     * @return
     */
    public static BluetoothManager getInstance(){
        return mInstance;
    }

    /**
     * Requests the Bluetooth to be enabled
     * @param act activity used to attach the Activity Result callback function
     */
    public void requestBluetoothEnable(Activity act){

        // Nothing happens when Bluetooth is already on or no activity is given; the result comes
        // back to the activity under REQUEST_BLUETOOTH_ENABLE.
        if(isEnabled() || act == null)
            return;

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From Android 12, without the BLUETOOTH_CONNECT grant the request returns quietly, so the
        // caller receives no result and no error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(act, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        act.startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ENABLE);

    }

    /**
     * Requests the Bluetooth to be enabled
     * @param frag fragment used to attach the Activity Result callback function
     */
    public void requestBluetoothEnable(Fragment frag){
        if(isEnabled() || frag == null)
            return;

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        frag.startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ENABLE);
    }


    /**
     * Request Bluetooth permissions
     * @param act
     */
    public void requestBluetoothPermission(Activity act){
        ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.BLUETOOTH}, REQUEST_BLUETOOTH_PERMISSION);
    }

    /**
     * Request Location permissions
     * @param act
     */
    public void requestLocationPermission(Activity act){
        ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Request Location permissions
     * @param frag
     */
    public void requestLocationPermission(Fragment frag){
        frag.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Returns the Bluetooth Adapter Enable State
     * @return
     */
    public boolean isEnabled(){
        // With no default adapter Bluetooth counts as disabled.
        if(mAdapter != null)
            return mAdapter.isEnabled();
        return false;
    }


    /**
     * Gets Bluetooth State
     * @return
     */
    public Observable<RxBleClient.State> observeStateChanges(){
        return mClient.observeStateChanges();
    }

    /**
     * Gets Bluetooth State
     * @return
     */
    public RxBleClient.State getState(){
        return mClient.getState();
    }

    /**
     * Gets Error Live Data
     * @return
     */
    public LiveData<Event<Throwable>> onScanFailure(){
        return mOnScanError;
    }

    /**
     * Called when the Scan Fails
     * @param t
     */
    public void onScanFailure(Throwable t){
        // Wrapping the error in an Event gives each failure its own object in the LiveData.
        // setValue must run on the main thread.
        mOnScanError.setValue(new Event<>(t));
    }

    /**
     * Notifies state change
     * @param state New Bluetooth State
     */
    private void notifyStateChange(BLUETOOTH_STATE state){
        // Same rule as onScanFailure: LiveData.setValue works only on the main thread.
        mNotifyState.setValue(state);
    }

    /**
     * Checks if the permissions for Location and Bluetooth are enabled
     * @param ctx Context used to check if device has the permission
     * @return Completable - if permission is denied it raises a {@link BluetoothPermissionException} or {@link LocationPermissionException}.
     */
    public Completable checkPermissions(Context ctx){
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                //check App Location Service Enabled
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    emitter.onError(new LocationPermissionException());
                }else { //check App Bluetooth Service Enabled
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        emitter.onError(new BluetoothPermissionException());
                    }else //All Permissions Enabled - Continue
                        emitter.onComplete();

                }
            }
        });
    }

    /**
     * Checks if the Bluetooth State is enabled and System wide location service is enabled
     * @return Completable - if Bluetooth is disable it raises {@link BluetoothDisableException} or if location services is disabled it raises {@link LocationServicesDisabledException}
     */
    public Completable checkBluetoothState(){
        Log.d(TAG, "Checking Bluetooth State");
        // Nothing is checked until subscription, so each subscriber reads the adapter and
        // providers again.
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                Log.d(TAG, "Subscribed to Bluetooth State");
                if(mAdapter != null){
                    if(!mAdapter.isEnabled()) {
                        emitter.onError(new BluetoothDisableException());
                    }else { //check System Location Service Enabled
                        LocationManager lm = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
                        boolean gps_enabled = false;
                        boolean network_enabled = false;

                        // If either provider query throws, that provider counts as off; the error
                        // is raised only when both GPS and network are off.
                        try {
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        } catch (Exception ex) {
                        }

                        try {
                            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception ex) {
                        }

                        if(!gps_enabled && !network_enabled) {
                            Log.d(TAG, "Location Services Disabled");
                            emitter.onError(new LocationServicesDisabledException());
                        }else {
                            Log.d(TAG, "Location Services Enabled");
                            emitter.onComplete();
                        }

                    }
                }else
                    emitter.onError(new UninitializedBluetoothManagerException());

            }
        });
    }

    /**
     * Scans for Rx Ble Results for a default of Bluetooth Gateway Devices and has a default timeout of 5000ms
     * @return
     */
    public Observable<ScanResult> scan(Context ctx, String deviceName, String address){
        return scan(ctx, deviceName, address, BleRequest.DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS);
    }

    /**
     * Scans for Rx Ble Results for a default of Bluetooth Gateway Devices
     * @param deviceName Bluetooth DeviceName
     * @param address Bluetooth mac address
     * @param timeout Timeout in ms.
     * @return {@link Observable<ScanResult>}  - if the device name is empty, devices advertising the gate service
     */
    private Observable<ScanResult> _scan(Context ctx, String deviceName, String address, int timeout){
        Log.d(TAG, "Scan");
        // The address argument is never read while filtering; only the name or the first service
        // UUID decides a match.
        return mClient.scanBleDevices(new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build())
                .filter(new Predicate<ScanResult>() {
                    @Override
                    public boolean test(ScanResult scanResult) throws Exception {
                        Log.d(TAG, "Ble Device: " + scanResult.getBleDevice().getName());
                        // A non-empty name decides alone, ignoring case, and devices that
                        // advertise no name never match it.
                        if(!StringHelper.isNullOrEmpty(deviceName)) //Find Bluetooth Gateway Device Name
                            return deviceName.equalsIgnoreCase(scanResult.getBleDevice().getName());

                        //Otherwise match the first advertised service UUID against the gate service
                        if(scanResult.getScanRecord().getServiceUuids() != null && scanResult.getScanRecord().getServiceUuids().size() > 0)
                            return GATE_SERVICE_UUID.equalsIgnoreCase(scanResult.getScanRecord().getServiceUuids().get(0).getUuid().toString());
                        return false;
                    }
                }).timeout(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Scans for Ble Devices and Blocks until timeout passes. If scanning is in progress i.e. blocked then it errors out.
     * @param ctx
     * @param deviceName
     * @param address Bluetooth mac address
     * @param timeout Timeout in ms.
     * @return {@link Observable<ScanResult>} an observable to subscribe to
     */
    public Observable<ScanResult> scan(Context ctx, String deviceName, String address, int timeout){
        Log.d(TAG, "BluetoothManager Scanning...");
        // tryAcquire does not wait: when a scan already holds the permit, the caller gets an error
        // at once.
        if(mScanLock.tryAcquire()){
            Log.d(TAG, "Lock Acquired");
            // doFinally releases the permit on completion, error or dispose, once only even when the
            // Observable is subscribed again. The permit is taken when this method is called, so an
            // Observable that is never subscribed keeps it.
            final AtomicBoolean lockHeld = new AtomicBoolean(true);
            return _scan(ctx, deviceName, address, timeout).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    if (lockHeld.getAndSet(false)) {
                        Log.d(TAG, "Lock Released");
                        mScanLock.release();
                    }
                }
            });
        }else{
            return Observable.error(new Exception("Operation in Progress"));
        }
    }



    /**
     * Scans for Ble Devices and Blocks until timeout passes. If scanning is in progress i.e. blocked then return error. uses 5000 ms as timeout.
     * @param ctx
     * @return
     */
    public Observable<ScanResult> scan(Context ctx){
        return scan(ctx, BleRequest.DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS);
    }

    /**
     * Determines if Scan or Gps information should be processed
     * @return True - Scan within limits, False - Rate limit
     */
    public boolean allowScan(){
        // Needs 5000 ms since the last throttled scan and the lock free; for example, a scan at
        // 10000 allows the next at 15000 or later.
        return ((System.currentTimeMillis() - mLastScanned)>=5000) && (mScanLock.availablePermits() > 0);
    }

    /**
     * For debounce logic. If not scanning anything it should throttle the scan rate i.e. 5 seconds.
     * @param timeout How much time to wait before timing out a scan.
     * @return
     */
    public Observable<ScanResult> scan(Context ctx, int timeout){
        // This path only reads the permit count; it never acquires the lock and does not update
        // mLastScanned for the locked scan.
        if(mScanLock.availablePermits() > 0){
            if((System.currentTimeMillis() - mLastScanned)>=5000){
                Log.d(TAG, "Do Scan");
                // The time is stamped before the scan runs, so a scan that fails still holds back
                // the next one for 5 seconds.
                mLastScanned = System.currentTimeMillis();
                // Empty name and address leave only the gate service UUID to match devices.
                return _scan(ctx, "", "", timeout);
            } else {
                Log.d(TAG, "Debounce Ble Scanning");
                return Observable.error(new ScanThrottleException());
            }
        } else{
            return Observable.error(new ScanThrottleException());
        }
    }


    /**
     * Checks to see if the Bluetooth Gateway service exists
     * @param service Service UUID of device
     * @return true - Gate Service found, false - Gate Service not found
     */
    private boolean hasService(String service, List<String> serviceUUIDS){

        for(String uuid : serviceUUIDS) {
            Log.d(TAG, uuid);
            // Matches when any listed UUID is a substring of service, not only on exact equality.
            if (service.contains(uuid))
                return true;
        }

        return false;
    }

    /**
     * Get UUID List
     * @param rec
     * @return
     */
    private List<String> getUUIDs(ScanRecord rec){
        List<String> service = new ArrayList<>();
        // A record with no service UUIDs gives an empty list, never null.
        if(rec.getServiceUuids() != null){
            for(ParcelUuid p : rec.getServiceUuids())
                service.add(p.getUuid().toString());
        }
        return service;
    }

}
