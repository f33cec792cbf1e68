/*
 * Computes lowercase hexadecimal MD5 digests of files, UTF-8 strings and concatenated values, and
 * checks a file against an expected digest. Failures are printed and turned into a null result
 * rather than thrown.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util2 {
    /**
     * Returns null when the file is missing, unreadable or not a regular file, or when reading
     * fails part way.
     */
    public static String md5File(File file) {
        if (file != null && file.exists() && file.canRead()) {
            MessageDigest digest = null;
            DigestInputStream in = null;
            try {
                if (file.exists() && file.isFile()) {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    in = new DigestInputStream(new FileInputStream(file), md5);
                    // Reads in 16 KB chunks; the DigestInputStream feeds each chunk into the MD5
                    // state.
                    byte[] buffer = new byte[16384];
                    while (in.read(buffer) != -1) {
                        // reading the stream updates the digest
                    }
                    // only a fully read file yields a digest
                    digest = md5;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return toHex(digest);
        } else {
            return null;
        }
    }

    public static String md5Hex(String source) {
        // Null or empty input yields null, not the digest of an empty string.
        if (source == null || source.length() == 0) return null;

        try {
            MessageDigest msd = MessageDigest.getInstance("MD5");
            msd.update(source.getBytes(Charset.forName("UTF-8")));
            byte[] bytes = msd.digest();
            StringBuilder md5Str = new StringBuilder();
            for (int b : bytes) {
                // Each byte is widened to a signed int, so 256 is added to get 0 to 255; for
                // example -16 becomes 240, written "f0", and 5 is padded to "05".
                if(b < 0) b += 256;

                if (b < 16) {
                    md5Str.append("0");
                }

                md5Str.append(Integer.toHexString(b));
            }

            return md5Str.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null digest means md5File failed, so null passes through; each byte becomes two lowercase
     * hex digits.
     */
    private static String toHex(MessageDigest digest) {
        if (digest == null) {
            return null;
        }
        String md = "";
        byte[] bytes = digest.digest();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                md += "0";
            }
            md += Integer.toHexString(0xff & b);
        }
        return md;
    }

    public static String md5Joined(Object[] values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            // Values are joined with no separator and nulls become empty, so {"a","bc"} and
            // {"ab",null,"c"} give the same hash; an all-empty input yields null.
            joined.append(value == null ? "" : String.valueOf(value));
        }

        return md5Hex(joined.toString());
    }


    public static boolean verifyFileMd5(String filePath, String md5) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        String fileMd5 = md5File(file);
        // The comparison is case-sensitive and md5File produces lowercase hex, so an uppercase
        // expected value never matches.
        if (md5.equals(fileMd5)) {
            return true;
        } else {
            return false;
        }
    }
}
