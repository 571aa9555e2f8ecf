/*
 * Checks the message enums and message classes. Each carries a numeric code and isOk, and factory
 * methods build success and failure messages with default or given codes and printf-style text.
 * The requireNon family throws PRException when its condition holds, and a PRException's message
 * is the code, a colon and the text.
 */
package shz.core.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import shz.core.PRException;

class MessageTest {

    @Test
    void codesAndMessages() {
        assertTrue(Success.OK.isOk());
        assertEquals(201, Success.CREATED.code());
        assertFalse(ClientFailure.NOT_FOUND.isOk());
        assertEquals(404, ClientFailure.NOT_FOUND.code());
        assertEquals(503, ServerFailure.UNAVAILABLE.code());
        assertFalse(ServerFailure.UNAVAILABLE.isOk());

        SuccessMsg ok = SuccessMsg.ok("done");
        assertTrue(ok.isOk());
        assertEquals(200, ok.code());
        assertEquals("done", ok.msg());
        FailureMsg teapot = FailureMsg.fail(418, "teapot");
        assertFalse(teapot.isOk());
        assertEquals(418, teapot.code());
        // "%s=%d" with "a" and 1 formats to "a=1"; no code is given, so the server failure takes
        // 500.
        ServerFailureMsg fail = ServerFailureMsg.fail("%s=%d", "a", 1);
        assertEquals(500, fail.code());
        assertEquals("a=1", fail.msg());
        assertEquals("404:资源不存在", PRException.of(ClientFailure.NOT_FOUND).getMessage());
    }

    @Test
    void requireNonRaisesPRException() {
        // requireNon throws when its condition is true, formatting the trailing arguments into the
        // text, which gives "500:x=1".
        assertEquals("500:x=1", assertThrows(PRException.class, () -> ServerFailureMsg.requireNon(true, "x=%d", 1)).getMessage());
        assertThrows(PRException.class, () -> ServerFailureMsg.requireNonNull(null, "null"));
        assertThrows(PRException.class, () -> ServerFailureMsg.requireNonEmpty(List.of(), "empty"));
        assertThrows(PRException.class, () -> ServerFailureMsg.requireNonEmpty(new int[0], "empty"));
        assertThrows(PRException.class, () -> ServerFailureMsg.requireNonBlank(" \t", "blank"));
        // Zero is refused both as 0.0 and as null.
        assertThrows(PRException.class, () -> ServerFailureMsg.requireNonZero(0.0, "zero"));
        assertThrows(PRException.class, () -> ServerFailureMsg.requireNonZero(null, "zero %s", "x"));

        // Each passing case returns without throwing: a false condition, an empty but non-null
        // string, a space that is non-empty though blank, a non-blank string and a non-zero
        // fraction.
        ServerFailureMsg.requireNon(false, "no");
        ServerFailureMsg.requireNonNull("", "no");
        ServerFailureMsg.requireNonEmpty(" ", "no");
        ServerFailureMsg.requireNonBlank("a", "no");
        ServerFailureMsg.requireNonZero(0.5, "no");
    }
}
