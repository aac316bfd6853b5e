// Stands in for the backend's side of the request encoding: every form value the app posts is
// MCrypt output as hex.
package backend;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Reads the app's MCrypt values: hex, AES/CBC/NoPadding with MCrypt's key and IV, space padded. */
public final class Crypt {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    private Crypt() {
    }

    /**
     * The plain text of one posted value. A value that is not whole AES blocks of hex (the one
     * plain value the app sends, SID=demo@123 on createVehicle) is taken as it is.
     */
    public static String decode(String value) {
        if (value == null || value.isEmpty() || value.length() % 32 != 0 || !value.matches("[0-9a-fA-F]+")) {
            return value == null ? "" : value.trim();
        }
        try {
            byte[] data = new byte[value.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return value.trim();
        }
    }

    /** The server's own encoding of an id, for the answers' encStaffID and encVendorid fields. */
    public static String encode(String text) {
        try {
            byte[] src = text.getBytes(StandardCharsets.UTF_8);
            byte[] padded = new byte[(src.length / 16 + 1) * 16];
            java.util.Arrays.fill(padded, (byte) ' ');
            System.arraycopy(src, 0, padded, 0, src.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(padded)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
