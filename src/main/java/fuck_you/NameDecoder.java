package fuck_you;

public class NameDecoder {
    /**
     * Turns an internal name such as java/util/List into the binary name that Class.forName
     * takes; a binary name comes back as it is.
     */
    public static String decode(String name) {
        return name.replace('/', '.');
    }
}
