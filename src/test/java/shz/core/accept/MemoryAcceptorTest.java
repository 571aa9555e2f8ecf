/*
 * Checks MemoryAcceptor through a subclass that records each consumed item and its consuming
 * thread, then counts down a replaceable latch. The tests cover starting on the first push,
 * consumption on another thread, dropping the oldest item past the queue size, and the startup of
 * many fresh acceptors. They also cover a push that arrives just as a round ends, and a push right
 * after stop while an item is still being consumed.
 */
package shz.core.accept;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MemoryAcceptorTest {

    /**
     * Tests replace latch before a push and then await it, so each wait counts only the items
     * expected from that push.
     */
    static class Collecting extends MemoryAcceptor<String> {
        final List<String> consumed = Collections.synchronizedList(new ArrayList<>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch latch = new CountDownLatch(1);
        /**
         * While open is false, acceptable reports no work, so pushed items stay queued until it is
         * reopened and awaken is called.
         */
        volatile boolean open = true;

        @Override
        protected boolean acceptable(Void processor) {
            return open && super.acceptable(processor);
        }

        /**
         * Two queued items at most, so overflow is easy to trigger.
         */
        @Override
        protected int queueSize() {
            return 2;
        }

        @Override
        protected long finishMills(Void t) {
            return 50;
        }

        @Override
        protected void consumer0(String s) {
            threads.add(Thread.currentThread());
            consumed.add(s);
            latch.countDown();
        }
    }

    @Test
    void pushedItemsAreConsumedOnTheAcceptorsThread() throws Exception {
        Collecting acceptor = new Collecting();
        // A new acceptor reports stopped until the first push starts it.
        assertTrue(acceptor.isStop());
        acceptor.push("a");
        assertTrue(acceptor.latch.await(5, TimeUnit.SECONDS));
        assertFalse(acceptor.isStop());
        // consumer0 ran on a thread other than the test's.
        assertNotEquals(Thread.currentThread(), acceptor.threads.get(0));

        acceptor.latch = new CountDownLatch(2);
        acceptor.push(List.of("b", "c"));
        assertTrue(acceptor.latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b", "c"), acceptor.consumed);

        // over the queue size the oldest item is dropped, for a pushed collection too
        acceptor.open = false;
        acceptor.latch = new CountDownLatch(2);
        acceptor.push("e");
        acceptor.push(List.of("f", "g"));
        acceptor.push(" ");
        acceptor.open = true;
        acceptor.awaken(null);
        assertTrue(acceptor.latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b", "c", "f", "g"), acceptor.consumed);

        // stop returns the acceptor to the stopped state.
        acceptor.stop();
        assertTrue(acceptor.isStop());
    }

    @Test
    void everyFreshAcceptorConsumesItsFirstItem() throws Exception {
        List<Collecting> acceptors = new ArrayList<>();
        // Sixty acceptors are each started by a single push, and every one must consume its item
        // within five seconds, so no start may be missed.
        for (int i = 0; i < 60; i++) {
            Collecting acceptor = new Collecting();
            acceptors.add(acceptor);
            acceptor.push("x" + i);
        }
        for (Collecting acceptor : acceptors) {
            assertTrue(acceptor.latch.await(5, TimeUnit.SECONDS));
            acceptor.stop();
        }
    }

    @Test
    void anItemPushedAsARoundEndsIsNotLeftWaiting() throws Exception {
        CountDownLatch checked = new CountDownLatch(1), pushed = new CountDownLatch(1);
        Collecting acceptor = new Collecting() {
            // checks counts calls to acceptable; the second call, made after "a" is consumed,
            // blocks until the test has pushed "b".
            int checks;

            // the round's last check finds nothing, then "b" comes before the acceptor waits without a limit
            @Override
            protected boolean acceptable(Void processor) {
                boolean any = super.acceptable(processor);
                // Signalling checked and then waiting on pushed forces "b" to arrive between the
                // empty check and whatever the acceptor does next.
                if (++checks == 2) {
                    checked.countDown();
                    try { pushed.await(); } catch (InterruptedException ignored) { }
                }
                return any;
            }

            @Override
            protected long finishMills(Void t) {
                // Returns 0 here instead of 50.
                return 0;
            }
        };
        acceptor.push("a");
        assertTrue(checked.await(5, TimeUnit.SECONDS));
        acceptor.latch = new CountDownLatch(1);
        acceptor.push("b");
        pushed.countDown();
        // "b" must still be consumed even though the check that could have seen it had already
        // returned false.
        assertTrue(acceptor.latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b"), acceptor.consumed);
        acceptor.stop();
    }

    @Test
    void aPushRightAfterStopStartsTheAcceptorAgain() throws Exception {
        CountDownLatch consuming = new CountDownLatch(1), release = new CountDownLatch(1);
        Collecting acceptor = new Collecting() {
            @Override
            protected void consumer0(String s) {
                // After recording the item, consumer0 blocks until release, so the first round
                // stays busy on "a".
                super.consumer0(s);
                consuming.countDown();
                try { release.await(); } catch (InterruptedException ignored) { }
            }
        };
        acceptor.push("a");
        assertTrue(consuming.await(5, TimeUnit.SECONDS));
        // stop is called while "a" is still being consumed.
        acceptor.stop();
        acceptor.latch = new CountDownLatch(1);
        // The push runs on its own thread so a blocked push can be detected: it must return within
        // five seconds while "a" is still held.
        Thread pusher = new Thread(() -> acceptor.push("b"));
        pusher.start();
        pusher.join(5000);
        assertFalse(pusher.isAlive(), "the push waited for the old round's item");
        acceptor.stop();
        // The latch of 2 must be met by "b" and "c", consumed in that order after release lets "a"
        // finish.
        acceptor.latch = new CountDownLatch(2);
        acceptor.push("c");
        release.countDown();
        assertTrue(acceptor.latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b", "c"), acceptor.consumed);
        acceptor.stop();
    }
}
