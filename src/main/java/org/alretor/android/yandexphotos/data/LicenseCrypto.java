package org.alretor.android.yandexphotos.data;

import android.content.Context;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.ValidationException;

public final class LicenseCrypto
{
    // Placeholder salt
    public static final byte[] key = new byte[20];

    public static String encrypt(final Context context, final String plainText)
    {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final AESObfuscator obfuscator = new AESObfuscator(key, "org.alretor.android.yandexphotos", deviceId);
        return obfuscator.obfuscate(plainText);
    }

    /**
     * Throws ValidationException when the text does not decode with these inputs.
     */
    public static String decrypt(final Context context, final String cypherText) throws ValidationException
    {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final AESObfuscator obfuscator = new AESObfuscator(key, "org.alretor.android.yandexphotos", deviceId);
        return obfuscator.unobfuscate(cypherText);
    }
}
