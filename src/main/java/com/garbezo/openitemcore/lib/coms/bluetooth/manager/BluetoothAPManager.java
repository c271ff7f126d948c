/*
 * Wraps an RxAndroidBle client in one process-wide instance that checks permissions and adapter
 * state, scans for remote beacons and triggers them through a controller. init stores the subclass
 * chosen by the factory in a static field, and the static Discover and Trigger entry points read
 * that field, so init must run before them. Discover turns the permission and client state into a
 * BluetoothState and makes each non-ready state an error. Otherwise it runs a scan guarded by a
 * one-permit semaphore. Trigger takes either the first scan result or a given MAC address, then
 * checks permissions and readiness before handing the device to the controller.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.garbezo.openitemcore.exceptions.LocationPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.BluetoothState;
import com.garbezo.openitemcore.lib.coms.bluetooth.controller.BluetoothAPController;
import com.garbezo.openitemcore.lib.coms.bluetooth.events.TriggerEvent;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothConnectPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothDisabledException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothNotAvailableException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothScanPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.DiscoveryException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.InitializationException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.InvalidBluetoothDeviceException;
import com.garbezo.openitemcore.lib.exceptions.LocationServicesDisabledException;
import com.garbezo.openitemcore.lib.exceptions.PermissionLocationException;
import com.garbezo.openitemcore.lib.remotes.Remote;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An OpenItem Bluetooth Manager that is used to provide Scan and Trigger Functionality with
 * Bluetooth Remote Beacons.
 *
 * <p>
 * Before scanning or triggering BLE devices developers should follow this workflow:
 *      1) init()                    - (Application OnCreate)
 *      2) hasRequiredPermissions()  - (@Runtime by Client Class)
 *          - requestPermissions()   - (@Runtime by Client Class if needed)
 *      3) isBluetoothReady()            - (@Runtime by Client Class)
 *          - enableBluetooth()      - (@Runtime by Client Class if needed)
 * </p>
 */
public abstract class BluetoothAPManager {

    /**
     * Set once by init and read by every static entry point. getInstance, getState and _getState
     * fail with InitializationException while it is still null.
     */
    protected static BluetoothAPManager mInstance;

    public static final int MESSAGE_TYPE_LOCAL = 1;
    public static final int MESSAGE_TYPE_ACCESS_RECORD = 2;
    public static final int MESSAGE_TYPE_TEMP_PIN = 3;
    /**
     * Used by the Discover overloads that take no timeout. The scan then errors if 7000 ms pass
     * without a matching result.
     */
    public static final int DEFAULT_DISCOVERY_TIMEOUT_IN_MILLISECONDS = 7000;

    protected BluetoothAPController mController;
    private RxBleClient mClient;
    protected BluetoothAdapter mAdapter;
    private Semaphore mTriggerMutex;
    /**
     * One permit, so only one scan runs at a time across all subscriptions. discover takes it
     * without waiting and releases it when that scan ends.
     */
    private Semaphore mScanMutex;
    protected Context mCtx;
    /**
     * Static and shared, so setDebugTag changes the tag that debug uses for every caller. The
     * subclasses declare their own private TAG, which hides this one only inside their own code.
     */
    protected static String TAG = "OIBluetooth";

    /**
     * Keeps the application context instead of the one passed in, so the long-lived instance does
     * not keep an Activity alive. Both semaphores start with one permit.
     */
    protected BluetoothAPManager(Context ctx){
        this.mAdapter = BluetoothAdapter.getDefaultAdapter();
        this.mCtx = ctx.getApplicationContext();
        mScanMutex = new Semaphore(1);
        mTriggerMutex = new Semaphore(1);
        mClient = RxBleClient.create(ctx.getApplicationContext());
        mController = BluetoothAPController.init(ctx);
    }

    /**
     * Creates the instance only on the first call. Later calls return the existing instance and
     * ignore ctx.
     */
    public static BluetoothAPManager init(Context ctx) {
        if(mInstance == null){
            mInstance = BluetoothAPManagerFactory.getBluetoothManager(ctx);
        }

        return mInstance;
    }

    public static BluetoothAPManager getInstance() throws InitializationException {
        if (mInstance != null) {
            return mInstance;
        } else {
            throw new InitializationException();
        }
    }

    /**
     * Replaces the static tag, so it changes the log output of the whole class, not just this
     * instance.
     */
    public void setDebugTag(String tag) {
        TAG = tag;
    }

    /**
     * Any failure, including getInstance throwing because init has not run, comes back as an error
     * stream rather than a thrown exception.
     */
    public static Observable<RxBleClient.State> ObserveStateChanges() throws InitializationException {
        try {
            return getInstance().mClient.observeStateChanges();
        } catch (Exception ex) {
            return Observable.error(new InitializationException());
        }
    }

    /**
     * Synchronous check. A missing app permission reported by _hasRequiredPermissions is returned
     * as BLUETOOTH_NOT_ENABLED. Only when all permissions are granted is the client's own state
     * returned.
     */
    public static RxBleClient.State getState(Context ctx) throws InitializationException {
        debug("getState", "QUEUE: Request Bluetooth State");
        if (mInstance == null || mInstance.mClient == null) {
            throw new InitializationException();
        }

        // Logs the raw client state before the permission check, so the logged state can differ
        // from the value returned.
        debug("getState", "COMPLETE: State: " + mInstance.mClient.getState());
        if(mInstance._hasRequiredPermissions(ctx) != null){
            return RxBleClient.State.BLUETOOTH_NOT_ENABLED;
        } else {
        return mInstance.mClient.getState();
        }
    }

    /**
     * Reports a state value instead of failing, so that Discover can switch on it. App permissions
     * are checked first, and the client state is read only when every permission is granted.
     */
    public Single<BluetoothState> _getState(Context ctx) {
        debug("getState", "QUEUE: Request Bluetooth State");
        if (mInstance == null || mInstance.mClient == null) {
            return Single.error(new InitializationException());
        }

        return Single.create(emitter -> {
            try {
                Exception ex = mInstance._hasRequiredPermissions(ctx);

                if(ex == null){
                    switch (mInstance.mClient.getState()) {
                        case LOCATION_PERMISSION_NOT_GRANTED:
                            emitter.onSuccess(BluetoothState.LOCATION_PERMISSION_NOT_GRANTED);
                            break;
                        case BLUETOOTH_NOT_ENABLED:
                            emitter.onSuccess(BluetoothState.BLUETOOTH_NOT_ENABLED);
                            break;
                        case LOCATION_SERVICES_NOT_ENABLED:
                            emitter.onSuccess(BluetoothState.LOCATION_SERVICES_NOT_ENABLED);
                            break;
                        case BLUETOOTH_NOT_AVAILABLE:
                            emitter.onSuccess(BluetoothState.BLUETOOTH_NOT_AVAILABLE);
                            break;
                        // Any client state not listed above, including READY, is reported as
                        // READY.
                        default:
                            emitter.onSuccess(BluetoothState.READY);
                            break;
                    }

                } else if(ex instanceof PermissionLocationException){
                    emitter.onSuccess(BluetoothState.LOCATION_PERMISSION_NOT_GRANTED);
                } else if(ex instanceof  BluetoothScanPermissionException){
                    emitter.onSuccess(BluetoothState.BLUETOOTH_SCAN_PERMISSION_NOT_GRANTED);
                } else if (ex instanceof BluetoothConnectPermissionException){
                    emitter.onSuccess(BluetoothState.NEARBY_DEVICES_PERMISSION_NOT_GRANTED);
                }
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }

    public static Observable<ScanResult> Discover(Context ctx) {
        debug("Discover", "DISCOVERY...");
        return Discover(ctx, DEFAULT_DISCOVERY_TIMEOUT_IN_MILLISECONDS);
    }

    public static Observable<ScanResult> Discover(Context ctx, int timeoutInMilliseconds) {
        debug("Discover", "DISCOVERY: " + timeoutInMilliseconds + "(ms)");
        // Passes an empty filter value, so no device-name filter is added.
        return Discover(ctx,"", timeoutInMilliseconds);
    }

    public static Observable<ScanResult> Discover(Context ctx, String filterValue) {
        debug("Discover", "DISCOVERY: " + filterValue);
        return Discover(ctx, filterValue, DEFAULT_DISCOVERY_TIMEOUT_IN_MILLISECONDS);
    }

    /**
     * Does nothing until _getState emits, then maps each non-ready state to its matching
     * exception. For example, LOCATION_SERVICES_NOT_ENABLED becomes
     * LocationServicesDisabledException, and only READY reaches the guarded scan.
     */
    public static Observable<ScanResult> Discover(Context ctx, String filterValue, int timeoutInMilliseconds){

        try {
            // Starts from the controller's filter list. The name filter below is appended to that
            // same list object.
            List<ScanFilter> filters = mInstance.mController.getScanFilters();

            // A null or empty filterValue adds no name filter, so only the controller's filters
            // apply.
            if (!StringHelper.isNullOrEmpty(filterValue)) {
                filters.add(new ScanFilter.Builder().setDeviceName(filterValue).build());
            }

           return mInstance._getState(ctx).flatMapObservable( state -> {
            switch(state){
                case BLUETOOTH_NOT_ENABLED:
                    return Observable.error(new BluetoothDisabledException());

                case BLUETOOTH_NOT_AVAILABLE:
                    return Observable.error(new BluetoothNotAvailableException());

                case LOCATION_PERMISSION_NOT_GRANTED:
                    return Observable.error(new LocationPermissionException());

                case LOCATION_SERVICES_NOT_ENABLED:
                    return Observable.error(new LocationServicesDisabledException());

                case  BLUETOOTH_SCAN_PERMISSION_NOT_GRANTED:
                    return Observable.error(new BluetoothScanPermissionException());

                case NEARBY_DEVICES_PERMISSION_NOT_GRANTED:
                    return Observable.error(new BluetoothConnectPermissionException());

                default:
                   // The filters are copied into an array because scanBleDevices takes them as
                   // varargs.
                   return mInstance.discover(ctx, filters.toArray(new ScanFilter[0]), timeoutInMilliseconds);
           }
           });
        } catch (Exception ex){
            return Observable.error(ex);
        }
    }

    /**
     * The Completable tries to take the scan permit with a zero wait. A second concurrent Discover
     * therefore fails at once with DiscoveryException(1) instead of queueing. The scan stream is
     * subscribed by andThen only after the permit is taken.
     */
    private Observable<ScanResult> discover(Context ctx, ScanFilter[] filters, int timeoutInMilliseconds) {
        try {
            //Only a subscription that actually took the lock may release it
            final AtomicBoolean lockAcquired = new AtomicBoolean(false);
            return Completable.create(emitter -> {
                try {
                    debug("DISCOVER", "QUEUE: Attempting to Acquire Scan Lock...");
                    if(mScanMutex.tryAcquire(0, TimeUnit.MILLISECONDS)){
                        lockAcquired.set(true);
                        debug("DISCOVER","COMPLETE: Scan Lock Acquired");
                        debug("DISCOVER", "QUEUE: Starting Scan: (timeout:"+timeoutInMilliseconds+")");
                        emitter.onComplete();
                    } else{
                        emitter.onError(new DiscoveryException(1));
                    }
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }).andThen(_discover(ctx, filters, timeoutInMilliseconds)).doFinally(()->{
                debug("DISCOVER", "QUEUE: Attempting to Release Scan Lock...");
                    if (mScanMutex != null && lockAcquired.getAndSet(false)) {
                        debug("DISCOVER","COMPLETE: Lock Released");
                        mScanMutex.release();
                    }
                });
        } catch (Exception ex){
            debug("DISCOVER", "EXCEPTION: Initilization Exception - "+ex.toString());
            return Observable.error(new InitializationException());
        }
    }

    /**
     * Runs a low-latency scan that reports every advertisement. A named result is kept only when
     * Remote.isShortNameBLE accepts its name. An unnamed result is kept only when it has a
     * non-empty MAC address.
     */
    private Observable<ScanResult> _discover(Context ctx, ScanFilter[] filters, int timeoutInMilliseconds){

        Log.d("OIBluetooth", "DISCOVERY: Filters ( "+filters.length+")");
        // A positive value adds timeout, which errors the stream when no matching result arrives
        // within that many milliseconds of the previous one. Zero or a negative value scans until
        // the subscriber disposes.
        if(timeoutInMilliseconds > 0){
            return mClient.scanBleDevices(new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), filters)
                    .filter(( result) -> {
                        String name = result.getBleDevice().getName();

                       if(!StringHelper.isNullOrEmpty(name)) {
                          return Remote.isShortNameBLE(name);
                       } else{
                        return !StringHelper.isNullOrEmpty(result.getBleDevice().getMacAddress());
                       }
                    })
                    .timeout(timeoutInMilliseconds, TimeUnit.MILLISECONDS)
                    .doOnError((ex)-> Log.d(TAG, "EXCEPTION: "+ex.toString()));
        } else{
            return mClient.scanBleDevices(new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), filters)
                    .filter(( result) -> {
                String name = result.getBleDevice().getName();

                if(!StringHelper.isNullOrEmpty(name)) {
                    return Remote.isShortNameBLE(name);
                } else{
                    return !StringHelper.isNullOrEmpty(result.getBleDevice().getMacAddress());
                }
            })
            .doOnError((ex)-> Log.d(TAG, "EXCEPTION: "+ex.toString()));
        }
    }

    /**
     * Uses the first matching scan result and passes its RSSI and MAC address to the direct
     * overload. firstOrError disposes the scan after that first item, which also releases the scan
     * lock. It errors if the scan ends with no result.
     */
    public static Single<TriggerEvent> Trigger(Context ctx, String tid, String filter, String cipherKey, int relay, int messageType, String contactGuid, String serialNo, String extraData){
        try {
            return Discover( ctx, filter).firstOrError().flatMap(
                    result -> {
                            return Trigger(ctx, tid, filter, cipherKey, relay, messageType, contactGuid, serialNo, extraData, result.getRssi(), result.getBleDevice().getMacAddress());
                    });
        }
        catch(Exception ex){
            return Single.error( new InitializationException());
        }
    }

   /**
    * Resolves the device from its MAC address, then requires the permissions and then client
    * readiness. The controller's trigger Single is subscribed only after both checks complete.
    */
   public static Single<TriggerEvent> Trigger(Context ctx, String tid, String filter, String cipherKey, int relay, int messageType, String contactGuid, String serialNo, String extraData, int rssi, String macAddress){

        try {
            Log.d("BluetoothController", "Triggering: Attempting to Trigger Device - " + filter);

            RxBleDevice device = mInstance.mClient.getBleDevice(macAddress);
            String name = filter;

            // A null filter falls back to the name the device advertises.
            if(name == null){
                name = device.getName();
            }
            if (device != null) {
                return mInstance.hasRequiredPermissions(ctx).andThen(mInstance.isBluetoothReady()).andThen(mInstance.mController.trigger(ctx, mInstance.mClient, tid, name, cipherKey, relay, messageType, contactGuid, serialNo, extraData, rssi, device));
            } else {
                // Reached when the client returns no device for this address.
                return Single.error(new InvalidBluetoothDeviceException());
            }
        }
        catch(Exception ex){
            return Single.error(ex);
        }
    }

    /**
     * Skips null or empty messages.
     */
    protected static void debug(String method, String data){
        if(!StringHelper.isNullOrEmpty(data)) {
            Log.d(TAG, "[" + method + "] "+ data);
        }
    }

    /**
     * Each subclass launches the runtime permissions its API level needs.
     */
    public abstract void requestPermissions(ActivityResultLauncher<String[]> requestPermissionLauncher);

    /**
     * Completes when all required permissions are granted, otherwise errors with the first one
     * that is missing.
     */
    public abstract Completable hasRequiredPermissions(Context ctx);

    /**
     * Returns null when all permissions are granted, otherwise the exception for the first missing
     * one. getState and _getState rely on null meaning granted.
     */
    public abstract Exception _hasRequiredPermissions(Context ctx);

    public abstract String getPermissionRequestMessage();

    /**
     * Throws when the device has no Bluetooth adapter. Otherwise it may launch the system prompt
     * to turn Bluetooth on.
     */
    public abstract void enableBluetooth(Context ctx, ActivityResultLauncher<Void> requestEnableBtActivity) throws Exception;

    /**
     * Checks only the client state, not app permissions. READY completes, each other listed state
     * errors with its own exception, and a null client errors with InitializationException.
     */
    public  Completable isBluetoothReady(){
      return Completable.create((emitter)->{
          debug("isBluetoothReady", "VERIFY: Validate Bluetooth State...");
          try {
              if(mClient != null){
                  RxBleClient.State state = mClient.getState();
                  if(state != RxBleClient.State.READY) {
                      switch (state) {
                      case LOCATION_PERMISSION_NOT_GRANTED:
                          debug("isBluetoothReady", "EXCEPTION: Location Permission Exception...");
                          emitter.onError(new PermissionLocationException());
                          break;
                      case BLUETOOTH_NOT_ENABLED:
                          debug("isBluetoothReady", "EXCEPTION: Bluetooth Disabled Exception...");
                          emitter.onError(new BluetoothDisabledException());
                          break;
                      case LOCATION_SERVICES_NOT_ENABLED:
                          debug("isBluetoothReady", "EXCEPTION: Location Disabled Exception...");
                          emitter.onError(new LocationServicesDisabledException());
                          break;
                      case BLUETOOTH_NOT_AVAILABLE:
                            debug("isBluetoothReady", "EXCEPTION: Bluetooth Not Available");
                            emitter.onError(new BluetoothNotAvailableException());
                            break;
                      default:
                          break;
                      }
                  } else {
                      debug("isBluetoothReady", "COMPLETE: Bluetooth Ready...");
                      emitter.onComplete();
                  }
              } else {
                  debug("isBluetoothReady", "EXCEPTION: Bluetooth Client Init Exception...");
                  emitter.onError(new InitializationException());
              }
          }catch(Exception ex){
              emitter.onError(ex);
          }
      });
    };

    /**
     * Reads the platform default adapter directly, so it works before init. A device without
     * Bluetooth reports false.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if(adapter == null){
            Log.d(TAG, "BluetoothEnabled: false");
            return false;
        } else {
            Log.d(TAG, "BluetoothEnabled: "+adapter.isEnabled());
            return adapter.isEnabled();
        }
    }

    /**
     * A null or empty MAC returns null without asking the client.
     */
    public RxBleDevice getDevice(String macAddress){
        return (!StringHelper.isNullOrEmpty(macAddress))? mClient.getBleDevice(macAddress):null;
    }
}
