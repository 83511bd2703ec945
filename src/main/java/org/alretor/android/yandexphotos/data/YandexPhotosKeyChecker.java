/*
 * Runs the key exchange with a separate key package. verifyAndSendKey broadcasts an encoded device
 * id, but only when both packages carry matching signatures. onReceive takes the PUT_KEY broadcast
 * that comes back and decodes its value. It compares that value with the device id joined to
 * today's date and marks DataManager finished on a match. openMarket and createLiteDialog cover
 * the user-facing side: opening the store search and building the confirmation dialog.
 */
package org.alretor.android.yandexphotos.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import org.alretor.android.yandexphotos.R;

public class YandexPhotosKeyChecker extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (intent.getAction().equals("org.alretor.android.yandexphotos.PUT_KEY"))
        {
            // If decoding throws, value keeps the still-encoded text, which then fails the
            // comparison below.
            String value = intent.getStringExtra("org.alretor.android.yandexphotoskey.VALUE");
            if (value != null)
            {
                try
                {
                    value = LicenseCrypto.decrypt(context, value);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            final String specificKey = buildDeviceId(context);
            // The expected text is the device id, a hyphen, and today's date in the default
            // locale's date format. A key therefore matches only on the day it was made, and only
            // if both sides format the date the same way.
            final String keyValue = specificKey + "-" + DateFormat.getDateInstance().format(new Date());
            if (keyValue != null && value != null)
            {
                if (keyValue.equals(value))
                {
                    DataManager.getInstance().markFinished();
                }
                else
                {
                    Log.d("YandexPhotosKeyChecker", "EC003");
                }
            }
            else
            {
                Log.d("YandexPhotosKeyChecker", "EC002");
            }
        }
    }

    public static void openMarket(final Activity activity)
    {
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pname:org.alretor.android.yandexphotoskey")));
        }
        catch (Exception e)
        {
            //no Market can be found..
        }
    }

    public static void verifyAndSendKey(final Context context)
    {
        // SIGNATURE_MATCH needs both packages installed and signed with the same certificates. Any
        // other result, including a missing package, only logs.
        int res = context.getPackageManager().checkSignatures("org.alretor.android.yandexphotos", "org.alretor.android.yandexphotoskey");
        if (res == PackageManager.SIGNATURE_MATCH)
        {
            Intent keyIntent = new Intent("org.alretor.android.yandexphotos.GET_KEY");
            try
            {
                String ec = LicenseCrypto.encrypt(context, buildDeviceId(context));
                keyIntent.putExtra("org.alretor.android.yandexphotoskey.VALUE", ec);
                // Lets the broadcast reach the key package even if it has never been launched or
                // was force-stopped.
                keyIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(keyIntent);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.d("YandexPhotosKeyChecker", "EC001");
        }
    }

    private static String buildDeviceId(final Context ctx)
    {
        String tmDevice, tmSerial, androidId;
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Combines three hash codes into a UUID. The ANDROID_ID hash gives the high 64 bits. The
        // device id hash, shifted left 32, is ORed with the SIM serial hash for the low 64 bits.
        // Null values become the text "null" through concatenation, so the same inputs always give
        // the same id.
        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        final String deviceId2 = deviceUuid.toString();
        return deviceId2;
    }

    public static Dialog createLiteDialog(final Activity context)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(context.getString(R.string.lite_title));
        builder.setMessage(context.getString(R.string.lite_version));
        // Yes runs KeyCheckClickListener and No runs DismissDialogListener; both are given the
        // activity.
        builder.setPositiveButton(context.getString(R.string.yes), new KeyCheckClickListener(context));
        builder.setNegativeButton(context.getString(R.string.no), new DismissDialogListener(context));
        return builder.create();
    }
}
