package fuck_you;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import org.junit.jupiter.api.Test;

class StreamBaseTest {

    static class Counting extends StreamBase {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int emits;

        Counting(int limit) {
            super(limit);
        }

        @Override
        protected OutputStream target() {
            return out;
        }

        @Override
        protected void emit(byte type, long value) {
            emits++;
        }
    }

    @Test
    void emitsOnceWhenTheCountPassesTheLimit() throws Exception {
        Counting stream = new Counting(4);
        stream.write(new byte[] {1, 2, 3});
        stream.write(4);
        assertEquals(0, stream.emits);
        assertEquals(4, stream.getCount());
        assertFalse(stream.isFull());

        stream.write(new byte[] {0, 5, 6}, 1, 2);
        assertEquals(1, stream.emits);
        assertEquals(6, stream.getCount());
        assertTrue(stream.isFull());

        stream.write(7);
        assertEquals(1, stream.emits);
        assertEquals(7, stream.out.size());
    }
}
