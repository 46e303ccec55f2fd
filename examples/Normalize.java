import fuck_you.NewlineNormalizingInputStream;

import java.io.FileInputStream;
import java.io.InputStream;

/** Writes the file named on the command line to standard output with LF line ends. */
public class Normalize {
    public static void main(String[] args) throws Exception {
        try (InputStream in = new NewlineNormalizingInputStream(new FileInputStream(args[0]), true)) {
            in.transferTo(System.out);
        }
        System.out.flush();
    }
}
