package fuck_you;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class NotifyingInputStreamTest {

    static class Recorder implements ReadListener {
        final List<String> events = new ArrayList<>();
        IOException error;

        @Override
        public void onByte(int value) {
            events.add("byte " + value);
        }

        @Override
        public void onData(byte[] bytes, int offset, int length) {
            events.add("data " + new String(bytes, offset, length));
        }

        @Override
        public void onEnd() {
            events.add("end");
        }

        @Override
        public void onError(IOException exception) {
            error = exception;
            events.add("error");
        }

        @Override
        public void onClose() {
            events.add("close");
        }
    }

    @Test
    void reportsReadsEndAndClose() {
        NotifyingInputStream stream = new NotifyingInputStream(new ByteArrayInputStream("abcdefg".getBytes()));
        Recorder recorder = new Recorder();
        stream.addListener(recorder);
        assertEquals('a', stream.read());
        assertEquals(2, stream.read(new byte[2]));
        byte[] buffer = new byte[5];
        assertEquals(2, stream.read(buffer, 3, 2));
        stream.drain();
        stream.close();
        assertEquals(List.of("byte 97", "data bc", "data de", "data fg", "end", "close"), recorder.events);
    }

    @Test
    void emptyReadsAreNotDataAndEachEndIsReported() {
        NotifyingInputStream stream = new NotifyingInputStream(new ByteArrayInputStream("a".getBytes()));
        Recorder recorder = new Recorder();
        stream.addListener(recorder);
        assertEquals(0, stream.read(new byte[0]));
        assertEquals('a', stream.read());
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(new byte[1], 0, 1));
        assertEquals(List.of("byte 97", "end", "end"), recorder.events);
    }

    @Test
    void failuresReachListenersThroughOnError() {
        IOException failure = new IOException("broken");
        NotifyingInputStream stream = new NotifyingInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                throw failure;
            }

            @Override
            public void close() throws IOException {
                throw failure;
            }
        });
        Recorder recorder = new Recorder();
        stream.addListener(recorder);
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(new byte[1]));
        assertEquals(-1, stream.read(new byte[1], 0, 1));
        stream.drain();
        stream.close();
        assertEquals(List.of("error", "error", "error", "error", "error"), recorder.events);
        assertSame(failure, recorder.error);
    }

    @Test
    void removedAndClearedListenersHearNothing() {
        NotifyingInputStream stream = new NotifyingInputStream(new ByteArrayInputStream("ab".getBytes()));
        Recorder removed = new Recorder();
        Recorder cleared = new Recorder();
        stream.addListener(removed);
        stream.addListener(cleared);
        stream.removeListener(removed);
        stream.read();
        stream.notifyStart();
        stream.read();
        assertEquals(List.of(), removed.events);
        assertEquals(List.of("byte 97"), cleared.events);
    }
}
