/*
 * Robolectric tests of BluetoothAPManager, run against a StandInAccessPoint that powers on under a
 * name and MAC address and records each packet written to it. Every test starts from a null
 * singleton on a phone prepared by readyPhone, and calls init before the static Discover and
 * Trigger entry points. The cases cover the state and error for each missing permission, disabled
 * adapter or location service, and scans by name with a time limit. They also cover triggers of V1
 * and V2 access points with and without a name, the lock against concurrent scans and triggers,
 * and the launchers for permission and enable requests.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.garbezo.openitemcore.exceptions.LocationPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.BluetoothState;
import com.garbezo.openitemcore.lib.coms.bluetooth.controller.BluetoothAPControllerV1;
import com.garbezo.openitemcore.lib.coms.bluetooth.events.TriggerEvent;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothConnectPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothDisabledException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothScanPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothTriggerConcurrencyException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.DiscoveryException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.InitializationException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.InvalidBluetoothRequestException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.UnsupportedBluetoothRemoteException;
import com.garbezo.openitemcore.lib.exceptions.LocationServicesDisabledException;
import com.garbezo.openitemcore.lib.exceptions.PermissionLocationException;
import com.garbezo.openitemcore.stubs.StandInAccessPoint;
import com.garbezo.plugins.wyobiaccess.lib.BleResponse;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongPinException;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAPManagerTest {
    /**
     * assertTriggerPacket also decrypts with this key, so a packet encrypted under any other key
     * fails there.
     */
    static final String KEY = "000102030405060708090A0B0C0D0E0F";
    static final String GUID = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
    private static final String V1_NAME = "C000000000001";
    private static final String V1_MAC = "AA:BB:CC:DD:EE:01";
    private static final String V2_NAME = "c000000000002";
    private static final String V2_MAC = "AA:BB:CC:DD:EE:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInAccessPoint accessPoint;
    /**
     * Captured when the test object is built, so tearDown can undo the Thai locale that one test
     * sets.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // Drops any manager a previous test created, so this test's init starts from nothing.
        BluetoothAPManager.mInstance = null;
        // The tests rely on this leaving the phone ready: the first test asserts READY straight
        // after init.
        StandInAccessPoint.readyPhone(app);
    }

    @After
    public void tearDown() {
        // Undoes the Thai default locale, so later tests format dates as before.
        Locale.setDefault(locale);
        // Only the most recently powered-on access point is held here, so one that a test replaced
        // earlier is not powered off again.
        if (accessPoint != null) {
            accessPoint.powerOff();
        }
    }

    private StandInAccessPoint powerOn(String name, String mac, boolean v2) {
        accessPoint = new StandInAccessPoint(name, mac, v2, -50);
        accessPoint.powerOn();
        return accessPoint;
    }

    private static <T> T await(Single<T> single) {
        // Caps each wait at 20 seconds, so a Single that never emits fails with a timeout rather
        // than hanging; blockingGet throws if the Single errors.
        return single.timeout(20, TimeUnit.SECONDS).blockingGet();
    }

    private static Throwable errorOf(Single<?> single) {
        // Subscribes, waits up to 20 s for termination, requires exactly one error and returns it
        // for an instanceof check; a success fails at the errorCount assertion.
        TestObserver<?> observer = single.test();
        assertTrue(observer.awaitTerminalEvent(20, TimeUnit.SECONDS));
        assertEquals(1, observer.errorCount());
        return observer.errors().get(0);
    }

    /**
     * Checks the packet form and that its first block is random byte + time + the same byte.
     */
    static void assertTriggerPacket(String packet) {
        // The pattern is BG*, then 80 upper-case hex digits (five 16-digit blocks like the one
        // decrypted next), then # and CRLF; the packet doubles as the failure message.
        assertTrue(packet, packet.matches("BG\\*[0-9A-F]{80}#\r\n"));
        // Characters 3 to 18 are the first block, right after BG*.
        String first = StandInAccessPoint.decrypt(KEY, packet.substring(3, 19));
        assertEquals(first.substring(0, 2), first.substring(14, 16));
        // Locale.US keeps the digits ASCII and the calendar Gregorian even while another test has
        // made Thai the default.
        String now = new SimpleDateFormat("yyMMddHHmm", Locale.US).format(new Date());
        // Only yyMMddHH is compared (the first 8 of 10 digits), so a minute that changes between
        // sending and checking does not fail the test.
        assertEquals(now.substring(0, 8), first.substring(2, 10));
    }

    private static Single<TriggerEvent> triggerByMac(String name, String mac) {
        // The last two arguments, an RSSI of -50 and the MAC, are exactly what the short form in
        // the filtered-trigger test leaves out.
        return BluetoothAPManager.Trigger(RuntimeEnvironment.getApplication(), "tid", name, KEY, 1,
                BluetoothAPManager.MESSAGE_TYPE_LOCAL, GUID, "00000000ABCD", "0000000000000000", -50, mac);
    }

    @Test
    public void stateFollowsPermissionsAdapterAndLocationAndDiscoverFailsBeforeScanning() throws Exception {
        BluetoothAPManager manager = BluetoothAPManager.init(app);
        // On this test runtime, init returns the SDK 31 subclass.
        assertTrue(manager instanceof BluetoothAPManagerSDK31);
        assertEquals(BluetoothState.READY, await(manager._getState(app)));
        assertEquals(RxBleClient.State.READY, BluetoothAPManager.getState(app));
        assertTrue(BluetoothAPManager.isBluetoothEnabled());
        // andThen runs isBluetoothReady only after hasRequiredPermissions completes, and an error
        // from either is thrown here.
        manager.hasRequiredPermissions(app).andThen(manager.isBluetoothReady()).blockingAwait(5, TimeUnit.SECONDS);

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each row gives the item to switch off, the state _getState must report, and the error
        // Discover must fail with; the permission rows use Manifest names, while adapter and
        // location are plain keys.
        Object[][] cases = {
                {Manifest.permission.ACCESS_FINE_LOCATION, BluetoothState.LOCATION_PERMISSION_NOT_GRANTED, LocationPermissionException.class},
                {Manifest.permission.BLUETOOTH_SCAN, BluetoothState.BLUETOOTH_SCAN_PERMISSION_NOT_GRANTED, BluetoothScanPermissionException.class},
                {Manifest.permission.BLUETOOTH_CONNECT, BluetoothState.NEARBY_DEVICES_PERMISSION_NOT_GRANTED, BluetoothConnectPermissionException.class},
                {"adapter", BluetoothState.BLUETOOTH_NOT_ENABLED, BluetoothDisabledException.class},
                {"location", BluetoothState.LOCATION_SERVICES_NOT_ENABLED, LocationServicesDisabledException.class},
        };
        for (Object[] c : cases) {
            String what = (String) c[0];
            // The adapter and location are switched through their shadows, and any other key is
            // granted or denied as a permission.
            Consumer<Boolean> set = on -> {
                if (what.equals("adapter")) {
                    shadowOf(adapter).setEnabled(on);
                } else if (what.equals("location")) {
                    shadowOf(location).setLocationEnabled(on);
                } else if (on) {
                    shadowOf(app).grantPermissions(what);
                } else {
                    shadowOf(app).denyPermissions(what);
                }
            };
            // Only one item is off at a time, because each row switches its own item back on at
            // the end.
            set.accept(false);
            assertEquals(what, c[1], await(manager._getState(app)));
            // Manifest permission names begin with android., so only permission rows check that
            // the static getState reports BLUETOOTH_NOT_ENABLED even though the adapter is on.
            if (what.startsWith("android.")) {
                assertEquals(RxBleClient.State.BLUETOOTH_NOT_ENABLED, BluetoothAPManager.getState(app));
            }
            TestObserver<ScanResult> scan = BluetoothAPManager.Discover(app).test();
            assertTrue(scan.awaitTerminalEvent(5, TimeUnit.SECONDS));
            scan.assertError((Class<? extends Throwable>) c[2]);
            // Discover must fail before scanning, so the shadow scanner must show no active scan.
            assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
            set.accept(true);
        }
        // With every item back on, the state must be READY again.
        assertEquals(BluetoothState.READY, await(manager._getState(app)));
    }

    @Test
    public void discoverFindsTheAccessPointByItsName() {
        BluetoothAPManager.init(app);
        powerOn(V1_NAME, V1_MAC, false);

        // firstOrError takes the first scan result and then disposes the scan.
        ScanResult result = BluetoothAPManager.Discover(app, V1_NAME).firstOrError().blockingGet();
        assertEquals(V1_MAC, result.getBleDevice().getMacAddress());

        // With a limit of 1500 on a scan for a name that nothing advertises, the scan must end in
        // TimeoutException with no result, inside the 10 s wait.
        TestObserver<ScanResult> other = BluetoothAPManager.Discover(app, "C000000000002", 1500).test();
        assertTrue(other.awaitTerminalEvent(10, TimeUnit.SECONDS));
        other.assertNoValues();
        other.assertError(TimeoutException.class);
    }

    @Test
    public void triggerByMacReachesV1AndV2AccessPointsAndReadsTheirStatus() {
        BluetoothAPManager.init(app);
        StandInAccessPoint v1 = powerOn(V1_NAME, V1_MAC, false);
        // The time is sent in ASCII digits and Gregorian years whatever the device's locale
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        TriggerEvent event = await(triggerByMac(V1_NAME, V1_MAC));
        assertEquals(0, event.getResultCode());
        assertNull(event.getError());
        // A single trigger sends exactly one packet, and its time is checked in US format while
        // Thai is the default locale.
        assertEquals(1, v1.getWrites().size());
        assertTriggerPacket(v1.getWrites().get(0));
        v1.powerOff();

        StandInAccessPoint v2 = powerOn(V2_NAME, V2_MAC, true);
        // A non-zero status makes setResult store the code and set BleWrongPinException as the
        // event's error, yet the Single still succeeds.
        v2.setStatusCode(BleResponse.RESULT_WRONG_PIN);
        event = await(triggerByMac(V2_NAME, V2_MAC));
        assertEquals(BleResponse.RESULT_WRONG_PIN, event.getResultCode());
        assertTrue(event.getError() instanceof BleWrongPinException);
        assertTriggerPacket(v2.getWrites().get(0));
    }

    @Test
    public void triggerWithNoNamePicksTheControllerByTheAccessPointsCharacteristics() throws Exception {
        BluetoothAPManager.init(app);
        StandInAccessPoint v1 = powerOn(V1_NAME, V1_MAC, false);
        // Four back-to-back triggers by MAC with an empty name must each succeed and each add
        // exactly one write.
        for (int i = 1; i <= 4; i++) {
            assertEquals(0, await(triggerByMac("", V1_MAC)).getResultCode());
            assertEquals(i, v1.getWrites().size());
            Thread.sleep(300); // lets the lock and the connection go
        }
        v1.powerOff();

        StandInAccessPoint v2 = powerOn(V2_NAME, V2_MAC, true);
        // The same empty name must also reach the V2 access point and produce a well-formed
        // packet.
        assertEquals(0, await(triggerByMac("", V2_MAC)).getResultCode());
        assertTriggerPacket(v2.getWrites().get(0));
    }

    @Test
    public void aThirdConcurrentDiscoverOrV2TriggerIsRefusedToo() {
        BluetoothAPManager.init(app);
        // This first scan looks for a name nothing advertises, so it keeps running and holds the
        // scan lock.
        TestObserver<ScanResult> first = BluetoothAPManager.Discover(app, "C000000000009", 10000).test();
        // The second and third scans are both refused at once, which shows that a refusal does not
        // release the lock.
        for (int i = 0; i < 2; i++) {
            TestObserver<ScanResult> other = BluetoothAPManager.Discover(app, "C000000000009", 10000).test();
            assertTrue(other.awaitTerminalEvent(5, TimeUnit.SECONDS));
            other.assertError(DiscoveryException.class);
        }
        // The first scan survives both refusals, and disposing it ends the scan before the
        // triggers start.
        first.assertNotTerminated();
        first.dispose();

        StandInAccessPoint v2 = powerOn(V2_NAME, V2_MAC, true);
        TestObserver<TriggerEvent> trigger = triggerByMac(V2_NAME, V2_MAC).test();
        // While the first V2 trigger is still running, two more triggers are each refused with
        // BluetoothTriggerConcurrencyException.
        for (int i = 0; i < 2; i++) {
            assertTrue(errorOf(triggerByMac(V2_NAME, V2_MAC)) instanceof BluetoothTriggerConcurrencyException);
        }
        assertTrue(trigger.awaitTerminalEvent(20, TimeUnit.SECONDS));
        trigger.assertNoErrors();
        // Only the first trigger wrote a packet; the refused triggers never reached the access
        // point.
        assertEquals(1, v2.getWrites().size());
    }

    @Test
    public void triggerWithAFilterScansFirstAndTriggersWhatItFound() {
        BluetoothAPManager.init(app);
        StandInAccessPoint v1 = powerOn(V1_NAME, V1_MAC, false);
        TriggerEvent event = await(BluetoothAPManager.Trigger(app, "tid", V1_NAME, KEY, 1,
                BluetoothAPManager.MESSAGE_TYPE_LOCAL, GUID, "00000000ABCD", "0000000000000000"));
        assertEquals(0, event.getResultCode());
        assertEquals(-50, event.getRSSI());
        assertTriggerPacket(v1.getWrites().get(0));
    }

    @Test
    public void triggerErrorPaths() throws Exception {
        // Reset again so getInstance and ObserveStateChanges run before any init.
        BluetoothAPManager.mInstance = null;
        try {
            BluetoothAPManager.getInstance();
            fail();
        } catch (InitializationException expected) {
        }
        // ObserveStateChanges reports the missing instance as the stream's error rather than
        // throwing.
        BluetoothAPManager.ObserveStateChanges().test().assertError(InitializationException.class);

        BluetoothAPManager.init(app);
        // The name alone is enough to refuse this trigger, since no access point is powered on
        // yet.
        assertTrue(errorOf(triggerByMac("9NOTAREMOTE01", V1_MAC)) instanceof UnsupportedBluetoothRemoteException);

        RxBleClient client = RxBleClient.create(app);
        // A TriggerEvent built with no fields and an empty request are refused by the V1
        // controller.
        assertTrue(errorOf(BluetoothAPControllerV1.init(app).trigger(client,
                new TriggerEvent.Builder().build(), client.getBleDevice(V1_MAC), new byte[0]))
                instanceof InvalidBluetoothRequestException);

        StandInAccessPoint v1 = powerOn(V1_NAME, V1_MAC, false);
        TestObserver<TriggerEvent> first = triggerByMac(V1_NAME, V1_MAC).test();
        // The second trigger starts while the first is running and fails at once; the first still
        // completes and writes the only packet.
        assertTrue(errorOf(triggerByMac(V1_NAME, V1_MAC)) instanceof BluetoothTriggerConcurrencyException);
        assertTrue(first.awaitTerminalEvent(20, TimeUnit.SECONDS));
        first.assertNoErrors();
        assertEquals(1, v1.getWrites().size());
        Thread.sleep(300); // the lock is released just after the first trigger's result is delivered
        // Once the lock is free, the same trigger succeeds again.
        assertEquals(0, await(triggerByMac(V1_NAME, V1_MAC)).getResultCode());
    }

    @Test
    public void requestsPermissionsAndBluetoothThroughTheCallersLaunchers() throws Exception {
        BluetoothAPManager manager = BluetoothAPManager.init(app);
        RecordingLauncher<String[]> permissions = new RecordingLauncher<>();
        manager.requestPermissions(permissions);
        // containsAll lets the single launched array carry other permissions besides these three.
        assertTrue(Arrays.asList(permissions.launched.get(0)).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT)));

        RecordingLauncher<Void> enable = new RecordingLauncher<>();
        manager.enableBluetooth(app, enable);
        // With Bluetooth already on, enableBluetooth launches nothing.
        assertEquals(0, enable.launched.size());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        manager.enableBluetooth(app, enable);
        // With the adapter off but BLUETOOTH_CONNECT denied, nothing is launched either.
        assertEquals(0, enable.launched.size());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        manager.enableBluetooth(app, enable);
        // Only with the adapter off and the permission granted is the enable request launched,
        // exactly once.
        assertEquals(1, enable.launched.size());
    }

    /**
     * Records each input passed to launch, so requests can be counted and inspected without
     * starting an activity.
     */
    private static class RecordingLauncher<I> extends ActivityResultLauncher<I> {
        final List<I> launched = new ArrayList<>();

        @Override
        public void launch(I input, ActivityOptionsCompat options) {
            launched.add(input);
        }

        @Override
        public void unregister() {
        }

        @Override
        public ActivityResultContract<I, ?> getContract() {
            return null;
        }
    }

    @Test
    public void sdk19ManagerNeedsOnlyFineLocation() {
        // Built directly rather than through init, so the SDK 19 rules are tested on this runtime.
        BluetoothAPManagerSDK19 manager = new BluetoothAPManagerSDK19(app);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Without the scan and connect permissions, the SDK 19 manager still reports nothing
        // missing, which it signals by returning null.
        assertNull(manager._hasRequiredPermissions(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The check returns the exception rather than throwing it, and hasRequiredPermissions
        // emits the same type as its error.
        assertTrue(manager._hasRequiredPermissions(app) instanceof PermissionLocationException);
        manager.hasRequiredPermissions(app).test().assertError(PermissionLocationException.class);
    }
}
