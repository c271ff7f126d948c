/*
 * Tests RemoteStrategy as driven by Remote.Trigger, using one Stub class as the trigger, failover
 * and validation strategy. A Stub fails with its queued exceptions in order and then succeeds,
 * counting its calls, so the call counts show how many retries and failovers ran. The cases cover
 * validation results overwriting remote extras, retry then failover, timeouts skipping retries,
 * waiting out a scan throttle, and setup errors that stop before any trigger.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.NullStrategyException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.UnspecifiedRemoteIDException;
import com.garbezo.plugins.wyobiaccess.lib.triggers.ITriggerStrategy;
import com.garbezo.plugins.wyobiaccess.lib.validators.IValidationStrategy;
import com.polidea.rxandroidble2.exceptions.BleScanException;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class RemoteStrategyTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Trigger failing with the queued errors in turn, then succeeding; also a validation. */
    private static class Stub implements ITriggerStrategy, IValidationStrategy {
        /**
         * A mutable copy of the constructor arguments, so tests can queue more errors after
         * construction.
         */
        final List<Exception> errors;
        Single<Map<String, Object>> validation;
        int calls;

        Stub(Exception... errors) {
            this.errors = new ArrayList<>(Arrays.asList(errors));
        }

        @Override
        public String getTag() {
            return "Stub";
        }

        @Override
        public Single<Map<String, Object>> doValidation(Context ctx, Remote remote) {
            return validation;
        }

        @Override
        public Single<RemoteTriggerResult> Trigger(Context ctx, Remote remote) {
            // defer makes each subscription, including each retry's resubscription, take the next
            // queued error. The synchronized block keeps calls and the queue consistent when two
            // triggers run at once on one Stub.
            return Single.defer(() -> {
                synchronized (this) {
                    calls++;
                    if (!errors.isEmpty()) return Single.error(errors.remove(0));
                }
                return Single.just(new RemoteTriggerResult.Builder(remote).setMessage("done").build());
            });
        }
    }

    private TestObserver<RemoteTriggerResult> trigger(Remote remote) {
        TestObserver<RemoteTriggerResult> observer = remote.Trigger(ctx).test();
        // Fails the test if the Single has not terminated within 20 s, which covers the throttle
        // wait below.
        assertTrue(observer.awaitTerminalEvent(20, TimeUnit.SECONDS));
        return observer;
    }

    private static RemoteStrategy.Builder strategy(Stub trigger, Stub failover, int retries) {
        return new RemoteStrategy.Builder().setTriggerStrategy(trigger).setFailoverStrategy(failover)
                .setRetryAttempts(retries);
    }

    @Test
    public void validationExtrasReachTheRemoteBeforeTrigger() {
        Stub validation = new Stub();
        validation.validation = Single.just(Collections.singletonMap("Pin", "1234"));
        RemoteStrategy strategy = strategy(new Stub(), null, 0).setValidationStrategy(validation).build();
        // The remote's own Pin 0000 ends up as the validation's 1234, so validation results are
        // merged into the extras and replace values with the same key.
        Remote remote = new Remote.Builder("R1").addExtra("Pin", "0000").build(strategy);

        RemoteTriggerResult result = trigger(remote).assertNoErrors().values().get(0);
        assertEquals(RemoteTriggerResult.Result.RESULT_OK, result.getResult());
        assertEquals("1234", remote.getExtra("Pin"));
    }

    @Test
    public void failingTriggerIsRetriedThenFailsOverOnEveryTrigger() {
        Stub trigger = new Stub();
        // Eight queued failures mean the trigger never succeeds in the four rounds below. Each
        // Trigger makes 1 call plus 1 retry, so 2 trigger calls, and then 1 failover call, giving
        // counts of 2/1 after the first round and 4/2 after the second. The error-free failover
        // supplies the single value.
        for (int i = 0; i < 8; i++) trigger.errors.add(new Exception());
        Stub failover = new Stub();
        RemoteStrategy strategy = strategy(trigger, failover, 1).build();
        Remote remote = new Remote.Builder("R1").build(strategy);

        trigger(remote).assertValueCount(1);
        assertEquals(2, trigger.calls);
        assertEquals(1, failover.calls);
        trigger(remote).assertValueCount(1);
        assertEquals(4, trigger.calls);
        assertEquals(2, failover.calls);

        // Two triggers at once on one strategy: each still gets its retry
        Single<RemoteTriggerResult> first = remote.Trigger(ctx);
        Single<RemoteTriggerResult> second = new Remote.Builder("R2").build(strategy).Trigger(ctx);
        // Two concurrent triggers on R1 and R2 share one strategy, and each still adds 2 trigger
        // calls and 1 failover call, reaching 8 and 4; a retry budget shared between them would
        // leave fewer calls.
        TestObserver<RemoteTriggerResult> one = first.test(), two = second.test();
        assertTrue(one.awaitTerminalEvent(20, TimeUnit.SECONDS) && two.awaitTerminalEvent(20, TimeUnit.SECONDS));
        assertEquals(8, trigger.calls);
        assertEquals(4, failover.calls);
    }

    @Test
    public void timeoutSkipsRetriesAndWithoutFailoverReachesTheCaller() {
        // With a TimeoutException the trigger runs once despite 3 retries and goes straight to
        // failover. Without a failover, the caller receives the timeout itself.
        Stub trigger = new Stub(new TimeoutException());
        Stub failover = new Stub();
        trigger(new Remote.Builder("R1").build(strategy(trigger, failover, 3).build())).assertValueCount(1);
        assertEquals(1, trigger.calls);
        assertEquals(1, failover.calls);

        Stub lone = new Stub(new TimeoutException());
        trigger(new Remote.Builder("R1").build(strategy(lone, null, 3).build())).assertError(TimeoutException.class);
        assertEquals(1, lone.calls);
    }

    @Test
    public void scanThrottleWaitsForTheSuggestedTime() {
        long start = System.currentTimeMillis();
        // The throttle exception suggests retrying 2.5 s after start. The single retry then
        // succeeds, and at least 2 s must have passed, so the strategy waited instead of retrying
        // at once; the threshold leaves 500 ms of slack.
        Stub trigger = new Stub(new BleScanException(BleScanException.UNDOCUMENTED_SCAN_THROTTLE, new Date(start + 2500)));
        trigger(new Remote.Builder("R1").build(strategy(trigger, null, 1).build())).assertValueCount(1);
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void missingIdStrategyOrValidationStopTheTrigger() {
        Stub trigger = new Stub();
        Stub failover = new Stub();
        RemoteStrategy.Builder builder = strategy(trigger, failover, 1);
        // An empty id gives UnspecifiedRemoteIDException and a null strategy gives
        // NullStrategyException.
        trigger(new Remote.Builder("").build(builder.build())).assertError(UnspecifiedRemoteIDException.class);
        trigger(new Remote.Builder("R1").build(null)).assertError(NullStrategyException.class);

        Stub validation = new Stub();
        validation.validation = Single.error(new IllegalStateException());
        // A failing validation passes its own exception to the caller unchanged.
        trigger(new Remote.Builder("R1").build(builder.setValidationStrategy(validation).build()))
                .assertError(IllegalStateException.class);
        // No trigger or failover call in any of the three cases, so each of these checks runs
        // before any triggering.
        assertEquals(0, trigger.calls + failover.calls);
    }
}
