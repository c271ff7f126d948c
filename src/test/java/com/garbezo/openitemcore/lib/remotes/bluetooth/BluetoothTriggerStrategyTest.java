/*
 * Drives BluetoothTriggerStrategy through BluetoothRemote.trigger under Robolectric. One test
 * powers on a StandInAccessPoint, triggers it and decrypts the packet the trigger wrote to it. The
 * other tests share one remote and one event whose log lines are copied into eventLog. Their
 * assertions search that log to count failed attempts and to see which stages ran. A weak signal
 * is retried and then either fails or hands over to a failover strategy, and a failing validation
 * strategy ends the trigger before the trigger stage logs anything.
 */
package com.garbezo.openitemcore.lib.remotes.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garbezo.openitemcore.lib.coms.bluetooth.manager.BluetoothAPManager;
import com.garbezo.openitemcore.lib.remotes.TriggerStrategy;
import com.garbezo.openitemcore.lib.remotes.bluetooth.exceptions.BluetoothRemoteTriggerException;
import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;
import com.garbezo.openitemcore.lib.remotes.validators.IValidationStrategy;
import com.garbezo.openitemcore.stubs.StandInAccessPoint;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTriggerStrategyTest {

    private static final String TAG = "BluetoothStrategy";
    /**
     * Hex key given both to the triggered remote and to the decrypt call, so the packet written to
     * the access point can be read back.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    private final Context context = RuntimeEnvironment.getApplication();
    private final StringBuilder eventLog = new StringBuilder();
    /**
     * Shared by the weak-signal and validation tests; its lower-case c APID makes it a v2 remote,
     * as RemoteTest shows.
     */
    private final BluetoothRemote remote = (BluetoothRemote) new BluetoothRemote.Builder()
            .setBarcode("A123.4").setAPID("c123456789012").setKey("00112233445566778899aabbccddeeff")
            .setAddress("AA:BB:CC:DD:EE:FF").build();
    /**
     * Copies each logged message, joined into one line, into eventLog before normal logging, so
     * tests can count log lines by their text.
     */
    private final BluetoothRemoteTriggerEvent event = new BluetoothRemoteTriggerEvent(remote, 1, "guid", "") {
        @Override
        public void log(String... messages) {
            eventLog.append(String.join("", messages)).append('\n');
            super.log(messages);
        }
    };

    @Test
    public void bluetoothRemoteTriggersTheAccessPointItsBarcodeNames() throws Exception {
        // Clears the BluetoothAPManager singleton by reflection, so this test gets a new manager
        // that sees the phone readied next instead of one left over from another test.
        Field manager = BluetoothAPManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        StandInAccessPoint.readyPhone(RuntimeEnvironment.getApplication());
        // Uses the same APID and address as the remote built below, so the trigger reaches this
        // access point.
        StandInAccessPoint accessPoint = new StandInAccessPoint("C000000000003", "AA:BB:CC:DD:EE:03", false, -50);
        accessPoint.powerOn();
        // powerOff sits in finally so the access point is switched off even when an assertion
        // fails.
        try {
            BluetoothRemote bluetoothRemote = (BluetoothRemote) new BluetoothRemote.Builder()
                    .setAPID("C000000000003").setKey(KEY).setBarcode("00000000ABCD.2")
                    .setAddress("AA:BB:CC:DD:EE:03").build();
            bluetoothRemote.setRSSI(-50);
            BluetoothRemoteTriggerEvent remoteEvent = new BluetoothRemoteTriggerEvent(bluetoothRemote,
                    BluetoothAPManager.MESSAGE_TYPE_LOCAL, "0f1e2d3c4b5a69788796a5b4c3d2e1f0", "0000000000000000");
            TestObserver<IRemoteTriggerEvent> observer = bluetoothRemote
                    .trigger(context, new BluetoothTriggerStrategy(), remoteEvent).test();
            // awaitTerminalEvent returns false on timeout, so assertTrue fails here instead of
            // checking an observer that has not finished.
            assertTrue(observer.awaitTerminalEvent(20, TimeUnit.SECONDS));
            observer.assertResult(remoteEvent);
            assertEquals(IRemoteTriggerEvent.EventResult.RESULT_OK, remoteEvent.getResult());
            assertEquals(1, remoteEvent.getTriggerEvents().size());

            // The first write is the packet. After a three-character prefix it holds 16-hex-digit
            // blocks, and decrypting the second block and XORing it with the first ciphertext
            // block recovers its plaintext, as in cipher block chaining.
            String packet = accessPoint.getWrites().get(0);
            String first = packet.substring(3, 19);
            long body = Long.parseUnsignedLong(StandInAccessPoint.decrypt(KEY, packet.substring(19, 35)), 16)
                    ^ Long.parseUnsignedLong(first, 16);
            // The last twelve hex digits equal 00000000ABCD, the serial part of the barcode.
            assertEquals("010200000000ABCD", String.format("%016X", body));
        } finally {
            accessPoint.powerOff();
        }
    }

    /**
     * An RSSI of -90 is below the -80 threshold, so every attempt fails with
     * BleWeakSignalException. The checks expect three retries after the first try, four failure
     * log lines and at least three seconds in total, so the retries are spaced out rather than
     * immediate.
     */
    private TestObserver<IRemoteTriggerEvent> weakSignalTrigger(BluetoothTriggerStrategy strategy) {
        remote.setRSSI(-90);
        remote.setSignalThreshold(-80);
        long start = System.nanoTime();
        TestObserver<IRemoteTriggerEvent> observer = remote.trigger(context, strategy, event).test();
        assertTrue(observer.awaitTerminalEvent(10, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(3));
        assertEquals(3, event.getAttemptedRetries(TAG));
        // With limit -1, split keeps trailing empty parts, so the piece count minus one equals the
        // number of matches: the first attempt plus three retries gives 4. The \S* lets the
        // exception's package prefix match.
        assertEquals(4, eventLog.toString().split("Trigger Failed: \\S*BleWeakSignalException", -1).length - 1);
        return observer;
    }

    @Test
    public void weakSignalIsRetriedToTheLimitThenFails() {
        // With no failover, the last weak-signal failure comes out as
        // BluetoothRemoteTriggerException and the event is marked failed.
        weakSignalTrigger(new BluetoothTriggerStrategy()).assertError(BluetoothRemoteTriggerException.class);
        assertEquals(IRemoteTriggerEvent.EventResult.RESULT_FAIL, event.getResult());
    }

    @Test
    public void weakSignalFailsOverOnceRetriesAreUsedUp() {
        BluetoothTriggerStrategy strategy = new BluetoothTriggerStrategy();
        // This failover just returns the event. Once the retries are used up, its success becomes
        // the trigger's result and the event ends as OK.
        strategy.setFailoverStrategy(new TriggerStrategy() {
            @Override
            public String getTag() {
                return "Failover";
            }

            @Override
            public Single<IRemoteTriggerEvent> trigger(Context context, IRemoteTriggerEvent event) {
                return Single.just(event);
            }
        });
        weakSignalTrigger(strategy).assertResult(event);
        assertEquals(IRemoteTriggerEvent.EventResult.RESULT_OK, event.getResult());
    }

    @Test
    public void failedValidationStopsTheTriggerBeforeAnyBluetoothWork() {
        AtomicInteger validations = new AtomicInteger();
        BluetoothTriggerStrategy strategy = new BluetoothTriggerStrategy();
        // With zero retries a single validation call is expected, and the counter confirms that
        // validate ran exactly once.
        strategy.setAllowedRetries(0);
        strategy.setValidationStrategy(new IValidationStrategy() {
            @Override
            public Single<IRemoteTriggerEvent> validate(Context context, IRemoteTriggerEvent event) {
                validations.incrementAndGet();
                return Single.error(new Exception("invalid"));
            }

            @Override
            public String getTag() {
                return "Invalid";
            }
        });
        TestObserver<IRemoteTriggerEvent> observer = remote.trigger(context, strategy, event).test();
        assertTrue(observer.awaitTerminalEvent(10, TimeUnit.SECONDS));
        observer.assertError(BluetoothRemoteTriggerException.class);
        assertEquals(1, validations.get());
        // The failure is logged under the validator's tag "Invalid", and the absence of "Remote
        // Trigger..." shows the Bluetooth trigger step never started.
        assertTrue(eventLog.indexOf("Invalid:") >= 0);
        assertTrue(eventLog.indexOf("Remote Trigger...") < 0);
    }
}
