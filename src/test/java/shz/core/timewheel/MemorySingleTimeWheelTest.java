/*
 * Tests the single time wheel. Payloads pushed with a delay or a due time run later through
 * execute; a push starts a stopped wheel's thread, and stop halts it. Collecting records the
 * payloads it is handed from MemorySingleTimeWheel's slot queues. Gated overrides
 * SingleTimeWheel's hooks and parks the wheel's thread, through semaphores, at chosen acceptable
 * checks or inside execute. A test can thus push at exact points of the wheel's loop, then assert
 * that neither the payload nor the pushing thread is left waiting.
 */
package shz.core.timewheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MemorySingleTimeWheelTest {

    static class Collecting extends MemorySingleTimeWheel<String> {
        /**
         * A synchronized list, since the wheel's thread adds entries while the test thread reads
         * them.
         */
        final List<String> ran = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile because a test swaps in a new latch that the wheel's thread must see when it
         * counts down.
         */
        volatile CountDownLatch latch;

        Collecting(int expected) {
            super(1);
            latch = new CountDownLatch(expected);
        }

        @Override
        protected void execute(Iterator<String> payloads) {
            payloads.forEachRemaining(p -> {
                ran.add(p);
                latch.countDown();
            });
        }
    }

    @Test
    void pushedPayloadsRunAfterTheirDelay() throws Exception {
        Collecting wheel = new Collecting(3);
        // A new wheel reports stopped until its first push starts it.
        assertTrue(wheel.isStop());
        long start = System.nanoTime();
        wheel.push(1, "a");
        wheel.push(2, "b");
        wheel.push(LocalDateTime.now().plusSeconds(3), "c");
        assertFalse(wheel.isStop());
        assertTrue(wheel.latch.await(6, TimeUnit.SECONDS), "ran " + wheel.ran);
        // The payloads are due at 1, 2 and about 3 seconds, so all three cannot have run before
        // about two seconds; 1.9 s leaves slack for timing.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1900));
        assertEquals(List.of("a", "b", "c"), wheel.ran);
        wheel.stop();
        assertTrue(wheel.isStop());
    }

    @Test
    void everyFreshWheelRunsItsPayload() throws Exception {
        List<Collecting> wheels = new ArrayList<>();
        // Thirty wheels, each pushed once, check that every fresh wheel starts and runs its
        // payload, not just one of them.
        for (int i = 0; i < 30; i++) {
            Collecting wheel = new Collecting(1);
            wheels.add(wheel);
            wheel.push(1, "p" + i);
        }
        for (Collecting wheel : wheels) {
            assertTrue(wheel.latch.await(5, TimeUnit.SECONDS));
            wheel.stop();
        }
    }

    @Test
    void aPushRightAfterStopStartsTheWheelAgain() throws Exception {
        Collecting wheel = new Collecting(1);
        wheel.push(1, "a");
        assertTrue(wheel.latch.await(5, TimeUnit.SECONDS));
        // the wheel's thread still sleeps out the slot of "a"
        wheel.stop();
        // A fresh latch counts only "b", since "a" already ran.
        wheel.latch = new CountDownLatch(1);
        wheel.push(1, "b");
        assertTrue(wheel.latch.await(5, TimeUnit.SECONDS), "ran " + wheel.ran);
        assertEquals(List.of("a", "b"), wheel.ran);
        wheel.stop();
    }

    @Test
    void offersIntoOneSlotTakeTurns() throws Exception {
        Collecting wheel = new Collecting(2);
        wheel.offer(3, "a");
        Thread offering = new Thread(() -> wheel.offer(3, "b"));
        offering.setDaemon(true);
        synchronized (wheel) {// as another caller that makes or fills a slot's queue
            offering.start();
            while (offering.isAlive() && offering.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
            assertTrue(offering.isAlive(), "\"b\" was linked into the slot's queue while another caller held it");
        }
        offering.join();
        List<String> queued = new ArrayList<>();
        // Slot 3's queue is read directly and must hold a then b, in the order they were offered.
        wheel.queues.get(3).forEach(queued::add);
        assertEquals(List.of("a", "b"), queued);
    }

    /** Runs every pending payload at each slot; a test may hold the wheel's thread in the checks it names, or in each slot while slotsHeld */
    static class Gated extends SingleTimeWheel<String> {
        final Queue<String> pending = new ConcurrentLinkedQueue<>();
        final List<String> ran = Collections.synchronizedList(new ArrayList<>());
        /**
         * 1-based counts of acceptable calls at which the wheel's thread parks.
         */
        final Set<Integer> heldChecks;
        /**
         * The wheel's thread releases held as it parks and the test takes it in awaitHeld; the
         * test releases go to let the thread continue, one permit per hold.
         */
        final Semaphore held = new Semaphore(0), go = new Semaphore(0);
        final CountDownLatch done;
        volatile boolean slotsHeld;
        int checks;

        Gated(int payloads, Integer... heldChecks) {
            super(1);
            done = new CountDownLatch(payloads);
            this.heldChecks = Set.of(heldChecks);
        }

        void awaitHeld() throws InterruptedException {
            assertTrue(held.tryAcquire(5, TimeUnit.SECONDS));
        }

        private void hold() {
            held.release();
            go.acquireUninterruptibly();
        }

        @Override
        protected boolean acceptable() {
            // any is read before the hold, so a payload pushed during the hold is unseen by this
            // check and the wheel answers nothing while one is pending.
            boolean any = !pending.isEmpty();
            if (heldChecks.contains(++checks)) hold();
            return any;
        }

        @Override
        protected void execute(int slot) {
            if (slotsHeld) hold();
            // Drains every pending payload, counting each one down on done.
            for (String p; (p = pending.poll()) != null; done.countDown()) ran.add(p);
        }

        @Override
        protected void offer(int slot, String payload) {
            // The slot is ignored; every payload goes into one pending queue whatever its delay.
            pending.add(payload);
        }
    }

    /**
     * Pushes from a daemon thread, so a push that blocks can be watched without keeping the JVM
     * alive.
     */
    static Thread pushing(SingleTimeWheel<String> wheel, String payload) {
        Thread pusher = new Thread(() -> wheel.push(1, payload));
        pusher.setDaemon(true);
        pusher.start();
        return pusher;
    }

    @Test
    void aPushAsTheWheelFindsNothingIsNotLeftWaiting() throws Exception {
        // Two payloads are expected and the wheel parks at its second check; "b" arrives during
        // that hold, so the check reports nothing while "b" waits, yet "b" must still run.
        Gated wheel = new Gated(2, 2);
        wheel.push(1, "a");
        wheel.awaitHeld();
        wheel.push(1, "b");
        wheel.go.release();
        assertTrue(wheel.done.await(5, TimeUnit.SECONDS), "ran " + wheel.ran);
        wheel.stop();
    }

    @Test
    void aPushThatFindsTheWheelWaitingDoesNotWaitOutTheSlotsItWokeFor() throws Exception {
        // Three payloads are expected, with parks at checks 2 and 3.
        Gated wheel = new Gated(3, 2, 3);
        wheel.push(1, "a");
        wheel.awaitHeld();
        // "b" comes as the check finds nothing: the wheel checks again at once, still marked waiting
        wheel.push(1, "b");
        // From here the wheel also parks inside each execute, that is, while running a slot.
        wheel.slotsHeld = true;
        wheel.go.release();
        wheel.awaitHeld();
        // The pusher of "c" is left to reach a waiting state while the wheel is parked at its
        // third check.
        Thread pusher = pushing(wheel, "c");
        while (pusher.isAlive() && pusher.getState() != Thread.State.WAITING && pusher.getState() != Thread.State.TIMED_WAITING)
            Thread.onSpinWait();
        wheel.go.release();
        wheel.awaitHeld();
        // the wheel runs a slot, holding its lock
        pusher.join(5000);
        // The push of "c" must finish while the wheel is still held inside execute.
        assertFalse(pusher.isAlive(), "the push waited for the wheel's slot");
        // Clears the slot hold and releases the thread so the remaining payloads run.
        wheel.slotsHeld = false;
        wheel.go.release();
        assertTrue(wheel.done.await(5, TimeUnit.SECONDS), "ran " + wheel.ran);
        wheel.stop();
    }

    @Test
    void aPushRightAfterStopDoesNotWaitForTheOldRoundsSlot() throws Exception {
        // No checks are held; slotsHeld parks the wheel inside the first slot's execute.
        Gated wheel = new Gated(3);
        wheel.slotsHeld = true;
        wheel.push(1, "a");
        wheel.awaitHeld();
        // The stop comes while the old round's thread is held in execute, and the push of "b"
        // right after must start a new round without waiting for it.
        wheel.stop();
        Thread pusher = pushing(wheel, "b");
        pusher.join(5000);
        assertFalse(pusher.isAlive(), "the push waited for the old round's slot");
        wheel.stop();
        // A second stop and push follow; releasing the held thread then lets all three payloads
        // run.
        wheel.push(1, "c");
        wheel.slotsHeld = false;
        wheel.go.release();
        assertTrue(wheel.done.await(5, TimeUnit.SECONDS), "ran " + wheel.ran);
        wheel.stop();
    }
}
