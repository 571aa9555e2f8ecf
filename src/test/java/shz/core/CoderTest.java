package shz.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoderTest {

    /**
     * Strings become UTF-8 bytes so the fixed digests below match.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void hexEncodeAndDecode() {
        byte[] data = {0, 1, 15, 16, (byte) 0xab, (byte) 0xff, 127, -128};
        // Encoding writes two lowercase digits per byte, with negative bytes such as -128 shown as
        // their unsigned value, 80; decoding accepts either case.
        assertEquals("00010f10abff7f80", Coder.hexEncode(data));
        assertArrayEquals(data, Coder.hexDecode("00010F10ABff7f80"));
        assertEquals(0, Coder.hexDecode("").length);
    }

    @Test
    void hexDecodeRefusesOddLengthAndBadDigit() {
        // Odd length and a bad digit in either the first or the second position of a pair are all
        // refused.
        assertThrows(IllegalArgumentException.class, () -> Coder.hexDecode("abc"));
        assertThrows(IllegalArgumentException.class, () -> Coder.hexDecode("0g"));
        assertThrows(IllegalArgumentException.class, () -> Coder.hexDecode("g0"));
    }

    @Test
    void hashesOfBytesStreamsAndFiles(@TempDir Path dir) throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Coder.md5(bytes("abc")));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Coder.sha256(bytes("abc")));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Coder.hexEncode(Coder.hash(bytes("abc"), "SHA-1")));
        // RFC 2202, test case 2
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                Coder.hmacSha1(bytes("what do ya want for nothing?"), bytes("Jefe")));

        // The same 20000 bytes, filled with (byte)(i*31), must hash alike whether taken as an
        // array, read from a file in the temporary directory or read from a stream.
        byte[] big = new byte[20000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        File file = Files.write(dir.resolve("data.bin"), big).toFile();
        assertEquals(Coder.md5(big), Coder.md5(file));
        assertEquals(Coder.md5(big), Coder.md5(new ByteArrayInputStream(big)));
        assertArrayEquals(Coder.hash(big, "SHA-256"), Coder.hash(file, "SHA-256"));
        // An unknown algorithm name must surface as PRException.
        assertThrows(PRException.class, () -> Coder.hash(bytes("abc"), "NO-SUCH-ALGORITHM"));
    }

    @Test
    void unicodeEncodeAndDecode() {
        StringBuilder sb = new StringBuilder();
        // Builds 1500 letters with a CJK character after every hundredth, 15 in all, so decoding
        // is checked on a long mixed text.
        for (int i = 0; i < 1500; i++) sb.append((char) ('a' + i % 26)).append(i % 100 == 0 ? "中" : "");
        String text = sb.toString();
        String encoded = Coder.unicodeEncode(text);
        assertEquals("\\u0061\\u0062", Coder.unicodeEncode("ab"));
        assertEquals("\\u4e2d", Coder.unicodeEncode("中"));
        assertEquals(text, Coder.unicodeDecode(encoded));
        assertEquals(text + "x\\", Coder.unicodeDecode(encoded + "x\\"));
        assertEquals("aAb\\", Coder.unicodeDecode("a\\u0041b\\"));
        assertEquals("A\\x", Coder.unicodeDecode("\\U0041\\x"));
    }

    @Test
    void urlEncodeAndDecode() {
        String s = "a b&c=d/中?";
        String encoded = Coder.urlEncode(s);
        // A space becomes '+', reserved characters are percent-encoded and the CJK character
        // becomes its three UTF-8 bytes; the next line repeats the round trip with UTF-16 given to
        // both sides.
        assertEquals("a+b%26c%3Dd%2F%E4%B8%AD%3F", encoded);
        assertEquals(s, Coder.urlDecode(encoded));
        assertEquals(s, Coder.urlDecode(Coder.urlEncode(s, StandardCharsets.UTF_16), StandardCharsets.UTF_16));
    }
}
