package fuck_you;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import org.junit.jupiter.api.Test;

class LimitedReaderTest {

    @Test
    void readsStopAtTheLimit() {
        LimitedReader reader = new LimitedReader(new StringReader("abcdefgh"), 5);
        char[] chars = new char[10];
        assertEquals(5, reader.read(chars, 0, 10));
        assertEquals("abcde", new String(chars, 0, 5));
        assertEquals(-1, reader.read());
        assertEquals(-1, reader.read(chars, 0, 10));
    }

    @Test
    void resetReadsTheSameCharsAgain() throws Exception {
        LimitedReader reader = new LimitedReader(new StringReader("abcdef"), 10);
        assertEquals('a', reader.read());
        reader.mark(10);
        char[] chars = new char[3];
        assertEquals(3, reader.read(chars, 0, 3));
        assertEquals("bcd", new String(chars));
        reader.reset();
        assertEquals(3, reader.read(chars, 0, 3));
        assertEquals("bcd", new String(chars));
        reader.mark(2);
        assertEquals(2, reader.read(chars, 0, 3));
        assertEquals("ef", new String(chars, 0, 2));
    }

    @Test
    void endOfSourceBeforeTheLimit() {
        LimitedReader reader = new LimitedReader(new StringReader("ab"), 10);
        char[] chars = new char[5];
        assertEquals(2, reader.read(chars, 0, 5));
        assertEquals(0, reader.read(chars, 0, 0));
    }
}
