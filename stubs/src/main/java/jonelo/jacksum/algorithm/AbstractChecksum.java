/*
 * Stand-in for the jacksum 1.x checksum API (jonelo.jacksum.algorithm), which no Maven
 * registry serves: only the members the build tools (005) call, over java.security.
 */
package jonelo.jacksum.algorithm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractChecksum {

    public abstract void update(byte[] bytes, int offset, int length);

    /** the value as lower-case hexadecimal */
    public abstract String getFormattedValue();

    public void readFile(String filename) throws IOException {
        try (InputStream in = new FileInputStream(filename)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                update(buffer, 0, read);
            }
        }
    }
}
