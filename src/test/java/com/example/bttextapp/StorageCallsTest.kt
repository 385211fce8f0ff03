/*
 * Exercises the storage and crypto helpers directly, without screens. FileCoinStorage keeps valid
 * coins in coin.dat and pending ones in provvisorio.dat, each with a matching .hmac file; the
 * tests cover backups, key rotation, the order of the pending list and its move to valid, and the
 * check on seed payloads. SecureSqlHelper must store seeds encrypted and drop rows whose stored
 * values were changed. PgpHelper must round-trip a file, reject foreign and altered messages, and
 * sign text that Bouncy Castle verifies against the exported key. ZipUtils must name the entry
 * after its input file.
 */
package com.example.bttextapp

import android.content.ContextWrapper
import com.example.bttextapp.security.SecureSqlHelper
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.storage.PendingCoin
import com.example.bttextapp.storage.StorageType
import com.example.bttextapp.storage.ValidCoin
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageCallsTest : AppTest() {

    /**
     * backupFile copies both the data file and its .hmac file to names with .bak appended, and all
     * four copies must match byte for byte.
     */
    @Test fun backupCopiesDataAndHmacFiles() {
        seedCoins(2)
        val storage = FileCoinStorage(app)
        // A pending coin is added so that provvisorio.dat and its hmac exist to be backed up.
        storage.appendPendingCoins(listOf(PendingCoin(3, hex64(), hex64(), hex64())))
        storage.backupFile(StorageType.COIN)
        storage.backupFile(StorageType.PENDING)
        for (name in listOf("coin.dat", "coin.hmac", "provvisorio.dat", "provvisorio.hmac")) {
            assertArrayEquals(name, File(app.filesDir, name).readBytes(), File(app.filesDir, "$name.bak").readBytes())
        }
    }

    @Test fun rotatedKeysStillReadTheCoins() {
        val coins = seedCoins(2)
        val before = File(app.filesDir, "coin.dat").readBytes()
        // rotateKeys rewrites coin.dat under new keys, so its bytes change, yet a new
        // FileCoinStorage still reads the same coins and both integrity checks pass.
        FileCoinStorage(app).rotateKeys()
        val after = FileCoinStorage(app)
        assertFalse(before.contentEquals(File(app.filesDir, "coin.dat").readBytes()))
        assertEquals(coins, after.getAllValidCoins())
        assertTrue(after.isCoinStorageIntact() && after.isPendingStorageIntact())
    }

    @Test fun pendingCoinsArePrependedAndConfirmedOnesMoveToValid() {
        // The fields are random hex; the test relies only on the ids and on fileNew.
        val (a, b, c, d) = (1L..4L).map { PendingCoin(it, hex64(), hex64(), hex64()) }
        val storage = FileCoinStorage(app)
        storage.appendPendingCoins(listOf(b, c, d))
        // prependPendingCoins puts a ahead of the three coins appended earlier, which gives a, b,
        // c, d when the storage is loaded again.
        storage.prependPendingCoins(listOf(a))
        assertEquals(listOf(a, b, c, d), FileCoinStorage(app).getAllPendingCoins())

        // Confirming c's id removes only c from the pending list, keeps the order of the rest, and
        // adds c as a valid coin whose seed is c.fileNew.
        storage.applyVerification(listOf(c.id))
        val reloaded = FileCoinStorage(app)
        assertEquals(listOf(a, b, d), reloaded.getAllPendingCoins())
        assertEquals(listOf(ValidCoin(c.id, c.fileNew)), reloaded.getAllValidCoins())
    }

    /**
     * A payload is a run of id//seed pairs, each id a positive integer and each seed exactly 64
     * characters; 0, -4, x, a 63-character seed and a trailing id with no seed all fail.
     */
    @Test fun seedStructureNeedsPositiveIdsAndFullSeeds() {
        val seed = hex64()
        assertTrue(FileCoinStorage.isValidSeedStructure("1//$seed//2//$seed"))
        assertFalse(FileCoinStorage.isValidSeedStructure("0//$seed"))
        assertFalse(FileCoinStorage.isValidSeedStructure("-4//$seed"))
        assertFalse(FileCoinStorage.isValidSeedStructure("x//$seed"))
        assertFalse(FileCoinStorage.isValidSeedStructure("1//${seed.drop(1)}"))
        assertFalse(FileCoinStorage.isValidSeedStructure("1//$seed//2"))
    }

    @Test fun sqliteRowsReadBackDecryptedAndAlteredRowsAreSkipped() {
        // Each helper is opened on its own database file: coin.db for the coin checks and
        // provvisorio.db for the pending checks.
        val coins = SecureSqlHelper(app, "coin.db")
        coins.writableDatabase.use { db ->
            assertTrue(coins.insertCoin(db, 1, "seed-one"))
            assertTrue(coins.insertCoin(db, 2, "seed-two"))
            // Reading the raw column shows the seed is not stored in plain text.
            val stored = db.rawQuery("SELECT file FROM coins WHERE id = ?", arrayOf("1")).use { it.moveToFirst(); it.getString(0) }
            assertFalse(stored.contains("seed-one"))
            // Copying row 1's stored value into row 2 makes row 2 fail its check, so getAllCoins
            // returns only row 1, while countCoins still reports both rows.
            db.execSQL("UPDATE coins SET file = ? WHERE id = ?", arrayOf<Any>(stored, 2))
            assertEquals(listOf(1L to "seed-one"), coins.getAllCoins(db))
            assertEquals(2, coins.countCoins(db))
        }
        val prov = SecureSqlHelper(app, "provvisorio.db")
        prov.writableDatabase.use { db ->
            assertTrue(prov.insertProv(db, 7, "old", "new", "hash"))
            assertTrue(prov.insertProv(db, 8, "old8", "new8", "hash8"))
            // After row 8's tag is changed, getAllProv skips that row, and row 7 comes back as
            // strings keyed by column name, id included.
            db.execSQL("UPDATE prov SET tag = ? WHERE id = ?", arrayOf<Any>("forged", 8))
            assertEquals(listOf(mapOf("id" to "7", "file_old" to "old", "file_new" to "new", "hash_new" to "hash")), prov.getAllProv(db))
        }
    }

    @Test fun pgpEncryptsSignsAndRefusesAlteredData() {
        val pgp = PgpHelper(app)
        val plain = File(app.cacheDir, "plain.txt").apply { writeText("id=1//file=abc") }
        val encrypted = File(app.cacheDir, "plain.gpg")
        assertTrue(pgp.encryptFile(plain, encrypted, pgp.exportPublicKey()))
        val decrypted = File(app.cacheDir, "back.txt")
        assertTrue(pgp.decryptFile(encrypted, decrypted))
        assertEquals("id=1//file=abc", decrypted.readText())
        // Overriding only getFilesDir gives the second helper its own key pair, so a file
        // encrypted to it must not decrypt with pgp's key.
        val other = PgpHelper(object : ContextWrapper(app) {
            override fun getFilesDir() = File(app.cacheDir, "other").apply { mkdirs() }
        })
        assertTrue(other.encryptFile(plain, encrypted, other.exportPublicKey()))
        assertFalse("a message for another key only", pgp.decryptFile(encrypted, File(app.cacheDir, "none.txt")))

        // Dearmoring yields the binary message; flipping the lowest bit of the byte 30 from its
        // end must make decryption fail, whether it returns false or throws, and must leave no
        // output file.
        val binary = ArmoredInputStream(encrypted.inputStream()).use { it.readBytes() }
        binary[binary.size - 30] = (binary[binary.size - 30].toInt() xor 1).toByte()
        val altered = File(app.cacheDir, "altered.gpg").apply { writeBytes(binary) }
        val refused = File(app.cacheDir, "refused.txt")
        assertFalse(runCatching { pgp.decryptFile(altered, refused) }.getOrDefault(false))
        assertFalse(refused.exists())

        // signText returns an armored signature over the text; it is decoded, its signer's key is
        // found by id in the exported public key, and it is verified over the same bytes with
        // Bouncy Castle alone.
        val signature = BcPGPObjectFactory(PGPUtil.getDecoderStream(ByteArrayInputStream(pgp.signText("pay 2").toByteArray())))
            .nextObject() as PGPSignatureList
        val key = PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(pgp.exportPublicKey().byteInputStream()), BcKeyFingerprintCalculator())
            .getPublicKey(signature[0].keyID)
        signature[0].init(BcPGPContentVerifierBuilderProvider(), key)
        signature[0].update("pay 2".toByteArray())
        assertTrue(signature[0].verify())
    }

    /**
     * zipFile names the entry after the input file, here coins.txt, and stores its bytes
     * unchanged.
     */
    @Test fun zipHoldsTheFile() {
        val input = File(app.cacheDir, "coins.txt").apply { writeText("1//seed") }
        val zip = File(app.cacheDir, "coins.zip")
        ZipUtils.zipFile(input, zip)
        ZipFile(zip).use { assertEquals("1//seed", it.getInputStream(it.getEntry("coins.txt")).readBytes().toString(Charsets.UTF_8)) }
    }
}
