/*
 * Runs BluetoothManager under Robolectric against shadowed Bluetooth, location and permission
 * state. The tests check that the state and permission checks report the specific missing piece,
 * and that enable and permission requests reach the Activity with the manager's request codes.
 * They also check that scans find a StandInAccessPoint by name or by service while scans are
 * limited, and that each scan failure reaches a LiveData observer. Every test starts from a fresh
 * singleton built in setUp, with all permissions granted, BLE declared as a system feature and the
 * adapter enabled; tests then switch off one thing at a time.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.garbezo.plugins.wyobiaccess.lib.comms.Event;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BluetoothDisableException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.ScanThrottleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.UninitializedBluetoothManagerException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.location.LocationServicesDisabledException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.BluetoothPermissionException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.LocationPermissionException;
import com.garbezo.openitemcore.stubs.StandInAccessPoint;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Completable;
import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothManager manager;

    @Before
    public void setUp() throws Exception {
        // All four permissions are granted up front, so each test can deny only the one it is
        // about.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter().setEnabled(true);
        manager = fresh();
    }

    /**
     * Clears the private static mInstance by reflection before init. init keeps an existing
     * instance (stateFollowsTheAdapter checks this), so without the reset a test would get a
     * manager built under an earlier test's shadow state.
     */
    private BluetoothManager fresh() throws Exception {
        Field instance = BluetoothManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BluetoothManager.init(app);
        return BluetoothManager.getInstance();
    }

    private static ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    @Test
    public void stateFollowsTheAdapter() throws Exception {
        // A second init with a different Context must leave the same instance in place, so init
        // does not rebuild an existing manager.
        BluetoothManager.init(new ContextWrapper(app));
        assertSame(manager, BluetoothManager.getInstance());
        assertTrue(manager.isEnabled());
        assertEquals(RxBleClient.State.READY, manager.getState());

        TestObserver<RxBleClient.State> states = manager.observeStateChanges().test();
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        // Polls for up to 10 s until some receiver accepts ACTION_STATE_CHANGED; a broadcast sent
        // before that would reach no one and awaitCount would never see a value.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!shadowOf(app).hasReceiverForIntent(off) && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // The shadow adapter is turned off before the broadcast, so the adapter and the intent
        // agree when the manager reacts.
        adapter().setEnabled(false);
        app.sendBroadcast(off);
        // Idling the main looper runs the queued broadcast delivery on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        states.awaitCount(1).assertValue(RxBleClient.State.BLUETOOTH_NOT_ENABLED).dispose();
    }

    @Test
    public void checkPermissionsNamesTheMissingOne() {
        // The same Completable is subscribed three times and gives three different outcomes, so
        // permissions are read at each subscription, not when checkPermissions is called. In the
        // last step both BLUETOOTH and location are denied and the location error is expected, so
        // location is checked first.
        Completable check = manager.checkPermissions(app);
        check.test().assertComplete();
        shadowOf(app).denyPermissions(BLUETOOTH);
        check.test().assertError(BluetoothPermissionException.class);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        check.test().assertError(LocationPermissionException.class);
    }

    @Test
    public void checkBluetoothStateNamesWhatIsOff() throws Exception {
        Completable check = manager.checkBluetoothState();
        // GPS off with network on still completes, so one enabled provider is enough; with both
        // off the location error appears.
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        check.test().assertComplete();
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        check.test().assertError(LocationServicesDisabledException.class);
        // Location is still off here, yet the Bluetooth error is expected, so the adapter is
        // checked before location.
        adapter().setEnabled(false);
        check.test().assertError(BluetoothDisableException.class);

        // With Bluetooth declared unsupported, a rebuilt manager reports isEnabled false and its
        // check fails with UninitializedBluetoothManagerException rather than
        // BluetoothDisableException.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothManager none = fresh();
        assertFalse(none.isEnabled());
        none.checkBluetoothState().test().assertError(UninitializedBluetoothManagerException.class);
    }

    @Test
    public void requestsGoToTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // While the adapter is on, the request starts nothing; only once it is off is
        // ACTION_REQUEST_ENABLE started for result with REQUEST_BLUETOOTH_ENABLE.
        manager.requestBluetoothEnable(activity);
        assertNull(shadow.getNextStartedActivityForResult());
        adapter().setEnabled(false);
        manager.requestBluetoothEnable(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(BluetoothManager.REQUEST_BLUETOOTH_ENABLE, started.requestCode);
        // Before Android 12 there is no BLUETOOTH_CONNECT grant to ask for
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT);
        // With BLUETOOTH_CONNECT denied, nothing is started at the current SDK level, while the
        // same call at R below does start the intent.
        manager.requestBluetoothEnable(activity);
        assertNull(shadow.getNextStartedActivityForResult());
        // SDK_INT is swapped by reflection and restored in finally, so the assertions that follow
        // and later tests run at the real level even if the call throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            manager.requestBluetoothEnable(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivityForResult().intent.getAction());

        // Each request asks for exactly one permission under its own request code, so the
        // Activity's results can be told apart by code.
        manager.requestLocationPermission(activity);
        assertEquals(BluetoothManager.REQUEST_LOCATION_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);
        manager.requestBluetoothPermission(activity);
        assertEquals(BluetoothManager.REQUEST_BLUETOOTH_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{BLUETOOTH}, shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void scansFindTheAccessPointByNameOrGateServiceOneAtATime() {
        StandInAccessPoint.readyPhone(app);
        StandInAccessPoint gate = new StandInAccessPoint("C000000000004", "AA:BB:CC:DD:EE:04", false, -60);
        gate.powerOn();
        try {
            // The gate advertises the V1 service under its upper-case name; a lower-case name
            // still finds it, so name matching ignores case.
            TestObserver<ScanResult> byName = manager.scan(app, "c000000000004", "").test();
            // While the first scan runs, a scan for another name fails with "Operation in
            // Progress" and a service scan fails with ScanThrottleException, so one scan at a time
            // is allowed.
            manager.scan(app, "C000000000005", "").test().assertErrorMessage("Operation in Progress");
            manager.scan(app).test().assertError(ScanThrottleException.class);
            assertEquals("AA:BB:CC:DD:EE:04", byName.awaitCount(1).values().get(0).getBleDevice().getMacAddress());
            byName.dispose();

            TestObserver<ScanResult> byService = manager.scan(app).test();
            assertEquals("AA:BB:CC:DD:EE:04", byService.awaitCount(1).values().get(0).getBleDevice().getMacAddress());
            byService.dispose();
            // byService was already disposed, yet this scan is still throttled, so the limit
            // counts recent scan starts, not only a running scan.
            manager.scan(app).test().assertError(ScanThrottleException.class);
        } finally {
            // powerOff in finally stops the advertising thread even when an assertion fails, so it
            // does not feed scans in later tests.
            gate.powerOff();
        }
    }

    @Test
    public void everyScanFailureReachesObservers() {
        Throwable error = new Exception();
        List<Event<Throwable>> events = new ArrayList<>();
        manager.onScanFailure().observeForever(events::add);
        // The same throwable is posted twice and both posts arrive, so repeated failures are not
        // merged; each comes wrapped in an Event whose content is that throwable.
        manager.onScanFailure(error);
        manager.onScanFailure(error);
        assertEquals(2, events.size());
        assertSame(error, events.get(1).getContent());
    }
}
