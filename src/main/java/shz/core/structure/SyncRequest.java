package shz.core.structure;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * sync help<br/>
 * 请求中，request等待
 */
public final class SyncRequest<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * 0 means idle, 1 means a waiter is inside waitFor, and 2 means settled by a response or a
     * timeout. Only the first move to 2 counts.
     */
    private final AtomicInteger state = new AtomicInteger();

    private volatile T response;

    private SyncRequest() {}

    public static <T> SyncRequest<T> of() {
        return new SyncRequest<>();
    }


    /**
     * when request, wait for response (on timeout a TimeoutException is thrown)
     *
     * @param timeout timeout time
     * @param unit    time unit
     * @return response<T>
     * @apiNote timeout <= 0 waits without limit<br/>
     * please invoke only one
     */
    public T waitFor(long timeout, TimeUnit unit) throws TimeoutException {
        state.compareAndSet(0, 1);

        try {
            if (timeout <= 0) {
                latch.await();//no timeout
            } else {
                latch.await(timeout, unit);
            }
        } catch (InterruptedException e) {
            // An interrupt that arrives after reach has claimed the state falls through to collect
            // the response.
            if (state.get() == 1)
                throw new RuntimeException(e);//interrupted abnormally
        }

        // Winning 1 to 2 means no response came, and any later reach returns false. Losing means
        // reach has claimed the state but may not have counted down yet, so spin until it has.
        if (state.compareAndSet(1, 2)) {
            //current state is 2!
            throw new TimeoutException();
        } else while (latch.getCount() != 0) {
            //response is being set, wait for the countdown
            try {
                latch.await(500, TimeUnit.MICROSECONDS);
            } catch (InterruptedException ignored) {}
        }

        return response;
    }


    public boolean reach(T response) {
        if (!state.compareAndSet(0, 2) && !state.compareAndSet(1, 2))
            return false;//current state is 2!

        this.response = response;
        latch.countDown();
        return true;
    }
}
