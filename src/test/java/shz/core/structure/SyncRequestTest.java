/*
 * Tests SyncRequest as a one-shot reply slot. reach stores the first reply and returns true, and
 * later reaches return false. waitFor returns the stored reply, waiting up to its timeout if none
 * has come. The cases covered are a reply before the wait, one from another thread during it, and
 * none at all.
 */
package shz.core.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class SyncRequestTest {

    @Test
    void replyBeforeAndAfterTheWaitAndTimeout() throws Exception {
        SyncRequest<String> early = SyncRequest.of();
        assertTrue(early.reach("early"));
        assertFalse(early.reach("again"));
        assertEquals("early", early.waitFor(1, TimeUnit.SECONDS));

        SyncRequest<String> late = SyncRequest.of();
        CompletableFuture<Boolean> reply = CompletableFuture.supplyAsync(() -> {
            try {
                // The 100 ms sleep makes the reply usually arrive after the main thread is already
                // inside waitFor.
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException ignored) {
            }
            return late.reach("late");
        });
        assertEquals("late", late.waitFor(5, TimeUnit.SECONDS));
        assertTrue(reply.get(5, TimeUnit.SECONDS));

        SyncRequest<String> none = SyncRequest.of();
        assertThrows(TimeoutException.class, () -> none.waitFor(50, TimeUnit.MILLISECONDS));
        // Once a wait has timed out, the slot no longer accepts a reply.
        assertFalse(none.reach("too late"));
    }
}
