/*
 * Hex digests and MAC formatting. sha1Hex and md5Hex hash the string's default-charset bytes and
 * return lowercase hex, or null when the algorithm is unavailable.
 */
package net.ixletro.android.tasker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil
{

    public static String sha1Hex(String str)
    {
        return bytesToHex(createDigest(str, "SHA1"));
    }

    public static String bytesToHex(byte[] ba)
    {
        if(ba == null)
            return null;
        String str = "";
        for(int i = 0; i < ba.length; i++)
            str += Integer.toString((ba[i] & 0xff) + 256, 16).substring(1);

        return str;
    }

    private static byte[] createDigest(String str, String s1)
    {
        byte[] hash;
        try
        {
            MessageDigest md = MessageDigest.getInstance(s1);
            md.update(str.getBytes());
            hash = md.digest();
        }
        catch(NoSuchAlgorithmException e)
        {
            TaskerLog.error("Enc", "createDigest(str): bad algorithm: " + s1);
            return null;
        }
        return hash;
    }

    public static String md5Hex(String str)
    {
        return bytesToHex(createDigest(str, "MD5"));
    }

    /**
     * Inserts ':' after every two characters, so "a1b2c3" becomes "a1:b2:c3". The input needs an
     * even length of at least two, or substring throws.
     */
    public static String formatMacAddress(String str)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(str.substring(0, 2));
        int i = 2;
        do
        {
            if(i >= str.length())
                break;
            sb.append(':').append(str.substring(i, i + 2));
            i += 2;
        } while(true);
        return sb.toString();
    }
}
