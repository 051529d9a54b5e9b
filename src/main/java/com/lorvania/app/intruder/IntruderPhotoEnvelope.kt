/*
 * Seals a payload into a self-describing blob and opens it again. Seal makes a fresh AES key,
 * wraps it with RSA-OAEP, encrypts the payload with AES-GCM, and writes magic, length, wrapped
 * key, iv and ciphertext. Open reads the same fields in the same order and reverses each step.
 * Both sides must use the same OAEP parameters, tag size and associated data, or open returns
 * null. No state is kept between calls.
 */
package com.lorvania.app.intruder

import java.nio.ByteBuffer
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * The envelope the intruder photo is stored in. It is plain Java and pure
 * logic, with no dependency on the Android Keystore that makes the RSA key.
 *
 * Why an envelope at all: RSA with OAEP carries only a few hundred bytes,
 * and a photo is far larger. So a random AES-256 key seals the photo with
 * GCM, and the RSA key seals only that AES key.
 *
 * Layout:
 * ```
 *   "KGP1"        magic, lets open reject anything that is not an envelope
 *   u16 BE        length of the RSA-wrapped AES key
 *   wrapped key
 *   12 bytes      GCM iv
 *   rest          the GCM ciphertext and tag
 * ```
 * The magic is bound as GCM associated data, so the ciphertext does not
 * open under a different magic string.
 */
object IntruderPhotoEnvelope {

    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * The OAEP form the RSA key uses: SHA-256 digest with MGF1 over SHA-1.
     */
    const val RSA_TRANSFORM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"

    /**
     * Passed to every RSA init on both sides, so wrap and unwrap always use the same digest and
     * MGF1 hash whatever a provider's defaults for the transform string are.
     */
    val OAEP: OAEPParameterSpec = OAEPParameterSpec(
        "SHA-256",
        "MGF1",
        MGF1ParameterSpec.SHA1,
        PSource.PSpecified.DEFAULT,
    )

    /** ASCII "KGP1". */
    private val MAGIC = byteArrayOf(0x4B, 0x47, 0x50, 0x31)

    /** File extension of a sealed capture. */
    const val EXT_SEALED = "kgp"

    /** File extension of a plaintext capture. */
    const val EXT_PLAIN_LEGACY = "jpg"

    /**
     * Seals a jpeg under a fresh random AES-256 key, and wraps that key with
     * the public key. Each capture gets its own key, so two photos never
     * share one.
     *
     * @throws java.security.GeneralSecurityException when the wrap fails
     */
    fun seal(publicKey: PublicKey, jpeg: ByteArray): ByteArray {
        // The raw AES key lives only in this array, and the finally block zeroes it whether the
        // wrap and encryption succeed or throw.
        val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        try {
            val wrapped = Cipher.getInstance(RSA_TRANSFORM).run {
                init(Cipher.ENCRYPT_MODE, publicKey, OAEP)
                doFinal(aesKey)
            }
            // Each seal draws a new 12-byte iv, and since each capture also has its own key, a key
            // and iv pair is never reused.
            val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
            val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(aesKey, "AES"),
                    GCMParameterSpec(TAG_BITS, iv),
                )
                updateAAD(MAGIC)
                doFinal(jpeg)
            }
            // Size example: a 384-byte wrap and a 1000-byte jpeg give 4 + 2 + 384 + 12 + 1016 =
            // 1418 bytes, because GCM appends a 16-byte tag to the ciphertext.
            return ByteBuffer
                .allocate(MAGIC.size + 2 + wrapped.size + IV_BYTES + ciphertext.size)
                .put(MAGIC)
                .putShort(wrapped.size.toShort())
                .put(wrapped)
                .put(iv)
                .put(ciphertext)
                .array()
        } finally {
            aesKey.fill(0)
        }
    }

    /**
     * Opens an envelope with the RSA private key, so the photo can be shown
     * or shared. Returns null, never a partial image, when the blob is not
     * an envelope, the wrapped key is the wrong length, the RSA unwrap
     * fails, or the GCM tag does not verify. A tampered capture opens as
     * nothing.
     */
    fun open(privateKey: PrivateKey, sealed: ByteArray): ByteArray? = try {
        val buffer = ByteBuffer.wrap(sealed)
        // A blob shorter than any fixed field makes ByteBuffer.get throw BufferUnderflowException,
        // which the outer catch turns into null.
        val magic = ByteArray(MAGIC.size).also { buffer.get(it) }
        if (!magic.contentEquals(MAGIC)) {
            null
        } else {
            // Masking with 0xFFFF reads the length as unsigned, so a length from 0 to 65535
            // written by putShort comes back as the same positive value.
            val wrappedLength = buffer.short.toInt() and 0xFFFF
            // An RSA-3072 wrap is 384 bytes. A length far past that is
            // structurally wrong, so it is rejected before it is allocated.
            if (wrappedLength == 0 || wrappedLength > MAX_WRAPPED_BYTES) {
                null
            } else {
                val wrapped = ByteArray(wrappedLength).also { buffer.get(it) }
                val iv = ByteArray(IV_BYTES).also { buffer.get(it) }
                // Everything after the iv is ciphertext plus tag; a remainder shorter than the tag
                // fails in doFinal and ends as null.
                val ciphertext = ByteArray(buffer.remaining()).also { buffer.get(it) }
                // When the private key is unavailable, or the wrap was made under a different key,
                // this throws and open returns null.
                val aesKey = Cipher.getInstance(RSA_TRANSFORM).run {
                    init(Cipher.DECRYPT_MODE, privateKey, OAEP)
                    doFinal(wrapped)
                }
                try {
                    Cipher.getInstance("AES/GCM/NoPadding").run {
                        init(
                            Cipher.DECRYPT_MODE,
                            SecretKeySpec(aesKey, "AES"),
                            GCMParameterSpec(TAG_BITS, iv),
                        )
                        updateAAD(MAGIC)
                        // doFinal hands back the plaintext only after the tag checks against both
                        // the ciphertext and MAGIC; any mismatch throws AEADBadTagException
                        // instead.
                        doFinal(ciphertext)
                    }
                } finally {
                    aesKey.fill(0)
                }
            }
        }
    } catch (_: Throwable) {
        // Because Throwable is caught, every failure, including errors that are not exceptions,
        // gives the same null result.
        null
    }

    /** One RSA-3072 block, with room to spare. */
    private const val MAX_WRAPPED_BYTES = 1024
}
