/*
 * Creates and hands out the RSA keypair for the photo envelope. ensure generates a 3072-bit
 * decrypt key in AndroidKeyStore under one alias and stores the X.509-encoded public half as
 * Base64 in device-protected prefs. publicKey rebuilds that public half from the prefs, and
 * privateKey fetches the private half from Keystore. ensure must run before sealing, since
 * publicKey returns null until the prefs hold a key. The two halves come from separate places, so
 * ensure counts the key as present when the prefs hold the public half and Keystore holds the
 * alias, even while a locked device withholds the private half.
 */
package com.lorvania.app.intruder

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.lorvania.app.util.QuietLog
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey

/**
 * The asymmetric key an intruder photo is sealed with.
 *
 * RSA, held in the Android Keystore. The phone holds the PUBLIC half and
 * uses it on its own to encrypt a capture. Only the PRIVATE half, which never
 * leaves the Keystore, opens one.
 *
 * On API 28 and up the private key is gated on the device being unlocked, so
 * Keystore will not hand it back while the phone sits at the lock screen. Its
 * public half is mirrored into our own storage, so encryption works even
 * then, while decryption stays blocked until the device is unlocked.
 */
object IntruderPhotoKey {

    private const val TAG = "LorvaNia/IntruderKey"
    private const val ALIAS = "lorvania_intruder_photos"
    private const val PREFS_NAME = "lorvania_intruder_key"
    private const val KEY_PUBLIC = "public_x509"

    /**
     * Makes sure the keypair exists. A no-op once a key is there. The public
     * half is copied to device-protected prefs with commit(), so it is
     * written before this returns.
     *
     * Returns whether the key exists afterwards. Never throws.
     */
    @Synchronized
    fun ensure(context: Context): Boolean =
        if (publicKey(context) != null && runCatching {
                KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(ALIAS)
            }.getOrDefault(false)
        ) {
            true
        } else {
            runCatching {
                // The key purpose is decrypt only, because encryption uses the public half rebuilt
                // from prefs and never goes through Keystore. Both digests are authorized to match
                // the envelope's OAEP settings, SHA-256 as the digest with MGF1 over SHA-1.
                val spec = KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(3072)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .apply {
                        // The decryption key must not be usable while the
                        // device is locked.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            setUnlockedDeviceRequired(true)
                        }
                    }
                    .build()
                // Generating under the same alias replaces any earlier entry in Keystore, along
                // with the private half that earlier captures need to open.
                val pair = KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                    .apply { initialize(spec) }
                    .generateKeyPair()
                // commit() writes synchronously, so a capture sealed right after ensure returns
                // finds the public key in prefs.
                prefs(context).edit()
                    .putString(KEY_PUBLIC, android.util.Base64.encodeToString(pair.public.encoded, android.util.Base64.NO_WRAP))
                    .commit()
                QuietLog.i(TAG, "intruder photo key made")
                true
            }.onFailure {
                QuietLog.w(TAG, "could not make the intruder photo key", it)
            }.getOrDefault(false)
        }

    /** The public half, for encrypting. Nothing can decrypt with it. */
    fun publicKey(context: Context): PublicKey? = runCatching {
        // A missing entry returns null from publicKey directly; bad Base64 or an invalid key
        // encoding throws, and runCatching turns that into null.
        val encoded = android.util.Base64.decode(
            prefs(context).getString(KEY_PUBLIC, null) ?: return null,
            android.util.Base64.NO_WRAP,
        )
        java.security.KeyFactory.getInstance("RSA")
            .generatePublic(java.security.spec.X509EncodedKeySpec(encoded))
    }.getOrNull()

    /**
     * The private half, for decrypting. Returns null while Keystore will not
     * hand it out, such as on a locked device, or before the key exists.
     */
    fun privateKey(): PrivateKey? = runCatching {
        // load(null) must come before reading AndroidKeyStore. The safe cast yields null when the
        // alias is absent or holds no private key, and any Keystore exception also becomes null.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.getKey(ALIAS, null) as? PrivateKey
    }.getOrNull()

    /**
     * Device-protected on purpose. The app's ordinary credential-encrypted
     * storage needs the device to have been unlocked since boot, while
     * device-protected storage is readable from first boot to shutdown.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
