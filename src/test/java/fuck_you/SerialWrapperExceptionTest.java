package fuck_you;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class SerialWrapperExceptionTest {

    @Test
    void matchesByPayloadAndRethrowsTheCause() {
        IOException cause = new IOException("disk");
        IOException wrapper = new SerialWrapperException(cause, "job");
        assertSame(cause, wrapper.getCause());
        assertTrue(SerialWrapperException.matchesPayload(wrapper, "job"));
        assertFalse(SerialWrapperException.matchesPayload(wrapper, "other"));
        assertFalse(SerialWrapperException.matchesPayload(wrapper, null));
        assertFalse(SerialWrapperException.matchesPayload(cause, "job"));

        assertDoesNotThrow(() -> SerialWrapperException.rethrowCause(wrapper, "other"));
        assertDoesNotThrow(() -> SerialWrapperException.rethrowCause(cause, "job"));
        assertSame(cause, assertThrows(IOException.class, () -> SerialWrapperException.rethrowCause(wrapper, "job")));
    }
}
