package fuck_you;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class NewlineNormalizingInputStreamTest {

    private static String normalize(String text, boolean ignoreEof) throws Exception {
        try (InputStream in = new NewlineNormalizingInputStream(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), ignoreEof)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    void turnsCrlfAndCrIntoLf() throws Exception {
        assertEquals("a\nb\nc\nd", normalize("a\r\nb\rc\nd", false));
        assertEquals("a\nb\nc\nd\n", normalize("a\r\nb\rc\nd", true));
    }

    @Test
    void noSecondLfAfterAFinalLineBreak() throws Exception {
        assertEquals("a\n", normalize("a\r\n", true));
        assertEquals("a\n", normalize("a\r", true));
        assertEquals("a\n", normalize("a\n", true));
        assertEquals("a\n\n", normalize("a\r\r", false));
    }

    @Test
    void markIsRefused() {
        InputStream in = new NewlineNormalizingInputStream(new ByteArrayInputStream(new byte[0]), false);
        assertThrows(UnsupportedOperationException.class, () -> in.mark(1));
    }
}
