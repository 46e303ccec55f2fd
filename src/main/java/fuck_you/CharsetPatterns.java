package fuck_you;

import java.util.regex.Pattern;

public class CharsetPatterns {
    /**
     * Finds the encoding attribute of an XML declaration; group 1 is the value with its quotes.
     */
    public static final Pattern pattern = Pattern.compile("<\\?xml[^>]*?encoding\\s*=\\s*(\"[^\"]*\"|'[^']*')");
}
