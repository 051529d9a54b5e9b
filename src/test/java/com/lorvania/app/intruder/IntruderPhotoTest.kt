/*
 * Seals a 5,000-byte photo with the public half of a keystore key pair and opens it with the
 * private half, under Robolectric. The tests check that ensure keeps an existing key, including
 * while the device is locked and the private key is withheld. They also check that a flipped byte,
 * a zeroed length, a cut envelope or a foreign key opens to null.
 */
package com.lorvania.app.intruder

import android.app.Application
import android.app.KeyguardManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.security.KeyPairGenerator

@RunWith(RobolectricTestRunner::class)
class IntruderPhotoTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The bytes are fixed: each one is its index times 31, truncated to a byte.
     */
    private val photo = ByteArray(5_000) { (it * 31).toByte() }

    @Test
    fun sealedPhotoOpensOnlyWithTheKeystoreKey() {
        assertTrue(IntruderPhotoKey.ensure(app))
        val sealed = IntruderPhotoEnvelope.seal(IntruderPhotoKey.publicKey(app)!!, photo)
        assertArrayEquals(photo, IntruderPhotoEnvelope.open(IntruderPhotoKey.privateKey()!!, sealed))
    }

    @Test
    fun ensureWhileLockedKeepsTheKeyEarlierPhotosNeed() {
        assertTrue(IntruderPhotoKey.ensure(app))
        val sealed = IntruderPhotoEnvelope.seal(IntruderPhotoKey.publicKey(app)!!, photo)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // While the device is locked, the private key is withheld, yet ensure still succeeds and
        // keeps the key, so the envelope sealed earlier opens after unlock.
        keyguard.setIsDeviceLocked(true)
        assertNull(IntruderPhotoKey.privateKey())
        assertTrue(IntruderPhotoKey.ensure(app))
        keyguard.setIsDeviceLocked(false)
        assertArrayEquals(photo, IntruderPhotoEnvelope.open(IntruderPhotoKey.privateKey()!!, sealed))
    }

    @Test
    fun keyIsKeptAndTamperedEnvelopesOpenAsNothing() {
        assertTrue(IntruderPhotoKey.ensure(app))
        val public = IntruderPhotoKey.publicKey(app)!!
        assertTrue(IntruderPhotoKey.ensure(app))
        assertEquals(public, IntruderPhotoKey.publicKey(app))
        val private = IntruderPhotoKey.privateKey()!!

        val sealed = IntruderPhotoEnvelope.seal(public, photo)
        // 3072-bit RSA wraps the AES key into 384 bytes.
        assertEquals(384, ByteBuffer.wrap(sealed, 4, 2).short.toInt())
        fun changed(at: Int) = sealed.copyOf().also { it[at] = (it[at].toInt() xor 1).toByte() }
        assertNull(IntruderPhotoEnvelope.open(private, changed(sealed.size - 1))) // ciphertext
        assertNull(IntruderPhotoEnvelope.open(private, changed(0))) // magic
        // A wrapped-key length of zero is refused.
        assertNull(IntruderPhotoEnvelope.open(private, sealed.copyOf().also { it[4] = 0; it[5] = 0 }))
        // An envelope cut to 100 bytes is shorter than the 384-byte wrapped key alone.
        assertNull(IntruderPhotoEnvelope.open(private, sealed.copyOf(100)))

        // A different RSA pair cannot unwrap the AES key, so opening yields null.
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        assertNull(IntruderPhotoEnvelope.open(other.private, sealed))
    }
}
