package fuck_you;

import java.io.IOException;

/**
 * Receives the reads, data, end of stream, failures and close reported by NotifyingInputStream.
 */
public interface ReadListener {
    void onByte(int value);

    void onData(byte[] bytes, int offset, int length);

    void onEnd();

    void onError(IOException exception);

    void onClose();
}
