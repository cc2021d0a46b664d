/*
 * Hashes the app's first signing certificate with SHA-256 and turns the text of that hash into a
 * 32-byte key for a cipher built in native code. Two byte arrays supplied by native code are then
 * decrypted into strings; any failure is logged and yields null.
 */
package raltalix.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

@SuppressLint("PackageManagerGetSignatures")
class Nux {
    // decrypts two native-held values with a key derived from the signing certificate's hash
    @Nullable
    static String[] getSignatures() {
        try {
            Activity activity = MediaUtils.activityProvider.get();
            String name = activity.getPackageName();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(name, PackageManager.GET_SIGNATURES);
            if (packageInfo == null || packageInfo.signatures.length <= 0) return null;
            Signature signature = packageInfo.signatures[0];
            int nameLength = name.length();
            String hash = byTst(MessageDigest.getInstance("SHA256").digest(signature.toByteArray()));
            hash = hash.trim();
            if (hash.length() > 64) hash = hash.substring(0, 64);
            // Arrays.copyOf pads with zero bytes when the text is shorter than 32 bytes and drops
            // the rest when it is longer, so the key is always 32 bytes.
            Cipher cipher = cipher(Arrays.copyOf(hash.trim().getBytes(), 32));
            // The flag is true when the package name is shorter than 15 or longer than 21
            // characters, and both native calls receive it.
            boolean asam = nameLength < 15 || nameLength > 21;
            return new String[]{new String(cipher.doFinal(vk(activity, name, asam, true))), new String(cipher.doFinal(vk(activity, name, asam, false)))};
        } catch (Exception e) {
            Log.e("CORE_APP", MediaUtils.strings[0], e);
        }
        return null;
    }

    private native static byte[] vk(Context context, String packageName, boolean att, boolean beg);

    private native static Cipher cipher(byte[] key);

    private native static String byTst(byte[] bytes);
}
