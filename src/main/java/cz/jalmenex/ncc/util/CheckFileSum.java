/*
 * Computes an MD5 checksum of an in-memory byte array as lowercase hex. The bytes pass through a
 * DigestInputStream in 8 KiB reads, then the 16-byte digest becomes a 32-character string.
 */
package cz.jalmenex.ncc.util;

import java.io.ByteArrayInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import lombok.NonNull;

public class CheckFileSum {

    /**
     * Lombok's null check runs before the try block, so a null array throws NullPointerException
     * unwrapped.
     */
    public static String generateChecksum(@NonNull byte[] fileBytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileBytes);
                 DigestInputStream digestInputStream = new DigestInputStream(byteArrayInputStream, messageDigest);) {
                // reading the whole stream feeds every byte into the digest
                while (digestInputStream.read(buffer) != -1) {
                }
            }
            StringBuilder result = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // Adding 0x100 forces three hex digits and substring(1) keeps a zero-padded pair,
                // e.g. byte 0x0a gives "10a" then "0a".
                result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return result.toString();
        } catch (Exception exception) {
            // Wraps checked failures such as a missing algorithm as unchecked.
            throw new RuntimeException("Error occurred during generating file checksum", exception);
        }
    }
}
