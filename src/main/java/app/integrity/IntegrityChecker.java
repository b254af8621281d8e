/*
 * Runtime self-checks that end the app's own process with Process.killProcess when a check fails.
 * The checks are a set of installed packages that must all be absent, an installer package that
 * must match, and signing certificate digests that must equal StringDecoder.decodedValue. Each
 * check is an independent static method, so the caller decides when each one runs. The class also
 * offers decryptString, which Base64-decodes its input and XORs it with a repeating key.
 */
package app.integrity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.util.Base64;

import app.core.StringDecoder;

import java.security.MessageDigest;

public class IntegrityChecker
{
    /**
     * Returns normally only when none of the three packages is installed. Each name is stored with
     * every byte raised by one, and the loops below lower each byte before use. getApplicationInfo
     * throws for a missing package, so the nested catches move on to the next name. A successful
     * lookup at any level skips the remaining lookups and reaches the kill call. Any exception,
     * not only a missing-package error, counts as absent.
     */
    public static void checkForTamperingApps(final Context context)
    {
        byte[] firstPackageBytes = {100, 112, 110, 47, 101, 106, 110, 112, 111, 119, 106, 101, 102, 112, 47, 109, 118, 100, 108,
                        122, 113, 98, 117, 100, 105, 102, 115};
        byte[] secondPackageBytes = {100, 112, 110, 47, 100, 105, 102, 109, 113, 118, 116, 47, 109, 98, 100, 108, 122, 113, 98,
                        117, 100, 105};
        byte[] thirdPackageBytes = {100, 112, 110, 47, 98, 111, 101, 115, 112, 106, 101, 47, 119, 102, 111, 101, 106, 111, 104, 47, 99,
                        106, 109, 109, 106, 111, 104, 47, 74, 111, 66, 113, 113, 67, 106, 109, 109, 106, 111, 104, 84, 102, 115,
                        119, 106, 100, 102, 47, 77, 86, 68, 76};
        // The arrays are rebuilt on every call, so decrementing them in place has no effect on
        // later calls.
        for(int i = 0; i< firstPackageBytes.length; i++)
        {
            firstPackageBytes[i]--;
        }
        for(int i = 0; i< secondPackageBytes.length; i++)
        {
            secondPackageBytes[i]--;
        }
        for(int i = 0; i< thirdPackageBytes.length; i++)
        {
            thirdPackageBytes[i]--;
        }
        /*
         * Kill the process if any of these packages is installed
         */
        try
        {
            context.getPackageManager()
                    .getApplicationInfo(new String(firstPackageBytes), 0);
        }
        catch(Exception e)
        {
            try
            {
                context.getPackageManager()
                        .getApplicationInfo(new String(secondPackageBytes), 0);
            }
            catch(Exception ex)
            {
                try
                {
                    context.getPackageManager()
                            .getApplicationInfo(new String(thirdPackageBytes), 0);
                }
                catch(Exception e3)
                {
                    // Reached only when all three lookups have thrown.
                    return;
                }
            }
        }
        Process.killProcess(Process.myPid());
    }


    /**
     * Passes the input to Base64Decoder and lets its DecodeException propagate to decryptString.
     */
    private static byte[] decodeBytes(String base64) throws DecodeException
    {
        return Base64Decoder.decode(base64);
    }

    @SuppressLint("PackageManagerGetSignatures")
    public static void verifySignature(final Context context) {
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            {
                for(Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures)
                {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // Base64.DEFAULT ends the text with a line break, so the stored value must
                    // match that exact form.
                    String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                    if (!StringDecoder.decodedValue.equals(currentSignature))
                    {
                        Process.killProcess(Process.myPid());
                    }
                }
            }
            else
            {
                for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners()) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                    if (!StringDecoder.decodedValue.equals(currentSignature))
                    {
                        Process.killProcess(Process.myPid());
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure counts as a failed check, for example a lookup error or a missing digest
            // algorithm.
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Base64-decodes the input and XORs it with the platform-charset bytes of key, returning null
     * only when decoding fails. Other errors still propagate, for example the division by zero
     * raised by an empty key.
     */
    public static String decryptString(String base64, String key) {

        try {
            return new String(IntegrityChecker.xorBytes(IntegrityChecker.decodeBytes(base64), key.getBytes()));
        }
        catch (DecodeException dex) {
            return null;
        }
    }


    /**
     * Only an exact match with the expected installer name returns. A null installer, which is
     * what the platform reports when no installer is recorded, falls through to the kill, as does
     * any other name. The expected name is stored with each byte raised by one.
     */
    public static void checkInstaller(Context context)
    {
        byte[] expectedInstallerBytes = {100, 112, 110, 47, 98, 111, 101, 115, 112, 106, 101, 47, 119, 102, 111, 101, 106, 111, 104};
        for(int i = 0; i< expectedInstallerBytes.length; i++)
        {
            expectedInstallerBytes[i]--;
        }
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        if(installer != null && installer.equals(new String(expectedInstallerBytes)))
        {
            return;
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * The output has the same length as the input, and the key repeats every key.length bytes.
     * With a 2-byte key, for example, input bytes 0, 2 and 4 use key[0], and bytes 1, 3 and 5 use
     * key[1]. Applying the same key twice restores the input.
     */
    private static byte[] xorBytes(byte[] in, byte[] key) {

        byte[] out = new byte[in.length];
        int keyLength = key.length;

        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (in[i] ^ key[i % keyLength]);
        }

        return out;
    }
}
