package fuck_you;

import java.nio.charset.Charset;

public class Charsets {
    /**
     * Returns the given charset, or the platform default for null.
     */
    public static Charset toCharset(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }

    /**
     * Returns the named charset, or the platform default for null.
     */
    public static Charset toCharset(String charset) {
        return charset == null ? Charset.defaultCharset() : Charset.forName(charset);
    }
}
