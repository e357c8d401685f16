/*
 * Stand-in for the jacksum 1.x message digest class (see AbstractChecksum): "MD5", "SHA1"...
 * handed to java.security.MessageDigest.
 */
package jonelo.jacksum.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD extends AbstractChecksum {

    private final MessageDigest digest;
    private byte[] value;

    public MD(String algorithm) throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance(algorithm.startsWith("SHA") && !algorithm.contains("-")
                ? "SHA-" + algorithm.substring(3) : algorithm);
    }

    @Override
    public void update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
        value = null;
    }

    @Override
    public String getFormattedValue() {
        if (value == null) {
            value = digest.digest();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
