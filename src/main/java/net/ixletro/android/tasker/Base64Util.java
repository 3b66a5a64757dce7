/*
 * Encodes to Base64 on a single line with no line breaks, and decodes with Android's default
 * flags.
 */
package net.ixletro.android.tasker;

import android.util.Base64;

public final class Base64Util
{
    public static byte[] encode(byte[] data)
    {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String encoded)
    {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
