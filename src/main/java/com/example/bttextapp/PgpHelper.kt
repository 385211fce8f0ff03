/*
 * Keeps one PGP identity on the device in two armored keyring files in the app's files directory,
 * and uses Bouncy Castle to sign text, encrypt files to a peer's key and decrypt files sent to the
 * local key. Building an instance first derives a passphrase from a keystore-held HMAC key; if
 * either ring file is missing, it then generates a new RSA pair locked with that passphrase. Each
 * later operation that needs the private key re-reads secring.asc and unlocks it with the same
 * passphrase. The companion registers the full "BC" provider before any instance exists.
 */
package com.example.bttextapp

import android.content.Context
import android.util.Base64
import com.example.bttextapp.security.keystoreHmacKey
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Date
import javax.crypto.Mac
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedData
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair

/**
 * Performs all PGP operations (key‑pair creation, sign, encrypt / decrypt) via Bouncy Castle.
 */
class PgpHelper(private val context: Context) {

    /* --------------------------------------------------------------------- */
    /* Key files and identity                                                */
    /* --------------------------------------------------------------------- */

    private val pubringFile: File = File(context.filesDir, "pubring.asc")
    private val secringFile: File = File(context.filesDir, "secring.asc")
    private val identity: String = "wallet@offchain.local"
    /**
     * Kotlin runs property initializers in declaration order, so secringFile and identity must
     * stay above this line because keystorePassphrase uses both.
     */
    private val passphrase: CharArray = keystorePassphrase()

    init {
        // The init block runs after the initializer above, so a secret ring deleted there is seen
        // as missing here. The regeneration then rewrites both files, which also replaces any peer
        // keys appended to the public ring.
        if (!pubringFile.exists() || !secringFile.exists()) {
            generateKeypair()
        }
    }

    /**
     * The companion init runs when the class is first loaded, before any instance init, so the
     * "BC" provider that generateKeypair asks for by name is already registered. Android already
     * registers a reduced provider under that name, which addProvider would leave in place.
     */
    companion object {
        /**
         * This alias names the keystore HMAC key; its presence shows whether the current secret
         * ring can still be unlocked.
         */
        private const val PASSPHRASE_ALIAS = "pgp-passphrase-key"

        init {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /* --------------------------------------------------------------------- */
    /* Public API                                                            */
    /* --------------------------------------------------------------------- */

    /** Returns the contents of the public keyring as ASCII‑armored text. */
    fun exportPublicKey(): String = pubringFile.readText()

    /** Imports a peer's public key block. Returns true on success. */
    fun importPublicKey(asciiKey: String): Boolean = runCatching {
        // The leading newline keeps the new armored block apart from the previous one. The text is
        // not parsed, so only a failed file write gives false.
        pubringFile.appendText("\n" + asciiKey)
    }.isSuccess

    /** Detached‑signs the supplied UTF‑8 text using the user's secret key. */
    fun signText(text: String): String {
        // The secret ring is read from disk on every call, so a ring regenerated by another
        // instance is picked up.
        val secColl = FileInputStream(secringFile).use {
            PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(it), BcKeyFingerprintCalculator())
        }
        // This picks the first signing-capable key across all rings and throws
        // NoSuchElementException if there is none.
        val secKey = secColl.keyRings.asSequence()
            .flatMap { it.secretKeys.asSequence() }
            .first { it.isSigningKey }

        // A passphrase that does not match the one the ring was locked with makes this throw.
        val privKey = secKey.extractPrivateKey(
            BcPBESecretKeyDecryptorBuilder(BcPGPDigestCalculatorProvider()).build(passphrase)
        )

        val sigGen = PGPSignatureGenerator(JcaPGPContentSignerBuilder(secKey.publicKey.algorithm, HashAlgorithmTags.SHA256))
        // BINARY_DOCUMENT signs the bytes exactly as given, with no line-ending canonicalisation,
        // so a verifier must hash the same UTF-8 bytes.
        sigGen.init(PGPSignature.BINARY_DOCUMENT, privKey)

        val out = ByteArrayOutputStream()
        ArmoredOutputStream(out).use { ao ->
            sigGen.update(text.toByteArray())
            val sig = sigGen.generate()
            sig.encode(ao)
        }
        // The armored stream is closed first so its trailer is already in out. The armor is ASCII,
        // so the default charset decodes it unchanged.
        return out.toString()
    }

    /**
     * Encrypts [input] to [output] using [asciiPubKey]. Returns true on success.
     */
    fun encryptFile(
        input: File,
        output: File,
        asciiPubKey: String,
    ): Boolean {
        // getDecoderStream detects whether the input is armored, so both armored and binary key
        // blocks are accepted.
        val pubColl = PGPPublicKeyRingCollection(
            PGPUtil.getDecoderStream(ByteArrayInputStream(asciiPubKey.toByteArray())),
            BcKeyFingerprintCalculator()
        )
        // This takes the first encryption-capable key from the peer's rings and throws
        // NoSuchElementException when none exists.
        val pubKey = pubColl.keyRings.asSequence()
            .flatMap { it.publicKeys.asSequence() }
            .first { it.isEncryptionKey }

        // The integrity packet is required, because decryptFile rejects data that lacks one.
        val encryptor = BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256)
            .setWithIntegrityPacket(true)
            .setSecureRandom(SecureRandom())

        val encGen = PGPEncryptedDataGenerator(encryptor)
        encGen.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(pubKey))

        output.outputStream().use { outStream ->
            ArmoredOutputStream(outStream).use { arms ->
                val encStream = encGen.open(arms, ByteArray(1 shl 16))
                // A 1 shl 16 (65536) byte buffer makes the generator write partial-length packets,
                // so the input size need not be known in advance.
                val literalGen = PGPLiteralDataGenerator() // literal data, no compression layer
                literalGen.open(
                    encStream,
                    PGPLiteralData.BINARY,
                    input.name,
                    Date(),
                    ByteArray(1 shl 16)
                ).use { literalOut -> input.inputStream().use { it.copyTo(literalOut) } }
                // Inner layers close before outer ones so each writes its closing packets into a
                // stream that is still open; the armor trailer comes last when the use block ends.
                literalGen.close()
                encStream.close()
            }
        }
        return true
    }

    /**
     * Decrypts [input] to [output]. Returns false if no literal data was found.
     */
    fun decryptFile(
        input: File,
        output: File,
    ): Boolean {
        // nextObject yields null at end of stream, which ends the search below when no encrypted
        // data list is present.
        val factory = PGPObjectFactory(PGPUtil.getDecoderStream(input.inputStream()), BcKeyFingerprintCalculator())
        var obj = factory.nextObject()
        while (obj !is PGPEncryptedDataList && obj != null) {
            obj = factory.nextObject()
        }
        val encList = obj as? PGPEncryptedDataList ?: throw IllegalArgumentException("No encrypted data found")

        val keyColl = secringFile.inputStream().use {
            PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(it), BcKeyFingerprintCalculator())
        }

        for (pbe in encList.encryptedDataObjects) {
            val pk = pbe as PGPPublicKeyEncryptedData
            // An entry for another recipient's key is passed over.
            val secKey = keyColl.getSecretKey(pk.keyID) ?: continue
            val privKey = secKey.extractPrivateKey(
                BcPBESecretKeyDecryptorBuilder(BcPGPDigestCalculatorProvider()).build(passphrase)
            )
            val clear = pk.getDataStream(BcPublicKeyDataDecryptorFactory(privKey))
            val plainFactory = PGPObjectFactory(clear, BcKeyFingerprintCalculator())
            var message = plainFactory.nextObject()
            // One compression layer is unwrapped for senders that compress; encryptFile itself
            // writes none.
            if (message is PGPCompressedData) {
                message = PGPObjectFactory(message.dataStream, BcKeyFingerprintCalculator()).nextObject()
            }
            if (message is PGPLiteralData) {
                // Data without an integrity packet is refused before anything is written to
                // output.
                if (!pk.isIntegrityProtected) {
                    throw IllegalArgumentException("Encrypted data is not integrity protected")
                }
                // The integrity check can only run after the whole stream has been read, so the
                // plaintext is written first and deleted if verification fails.
                message.inputStream.use { stream -> output.outputStream().use { stream.copyTo(it) } }
                if (!pk.verify()) {
                    output.delete()
                    throw IllegalArgumentException("Message integrity check failed")
                }
                return true
            }
        }
        // This is reached when no entry was addressed to a local key, or when the decrypted
        // payload was not literal data.
        return false
    }

    /* --------------------------------------------------------------------- */
    /* Private helpers                                                       */
    /* --------------------------------------------------------------------- */

    /**
     * The passphrase is the HMAC of the identity under a key that never leaves the Android
     * keystore, so a copied secret ring cannot be unlocked elsewhere. A new key means that a ring
     * left from before (a backup, or an older passphrase) can no longer be opened, so it is removed
     * and init makes a new pair.
     */
    private fun keystorePassphrase(): CharArray {
        // AndroidKeyStore needs load(null) before it can be queried.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The alias is checked before keystoreHmacKey is called with it, so the check reflects the
        // keystore state before this call.
        if (!ks.containsAlias(PASSPHRASE_ALIAS)) secringFile.delete()
        val mac = Mac.getInstance("HmacSHA256").apply { init(keystoreHmacKey(PASSPHRASE_ALIAS)) }
        // HMAC-SHA256 gives 32 bytes; Base64 with NO_WRAP turns them into 44 characters without a
        // trailing newline.
        return Base64.encodeToString(mac.doFinal(identity.toByteArray()), Base64.NO_WRAP).toCharArray()
    }

    private fun generateKeypair() {
        // The "BC" name resolves to the full provider that the companion init registered.
        val kpg = KeyPairGenerator.getInstance("RSA", "BC")
        kpg.initialize(2048, SecureRandom())
        val kp = kpg.generateKeyPair()
        // RSA_GENERAL lets this one key both sign and encrypt, so it is the first match in
        // signText and in a peer's encryptFile.
        val pgpKp = JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kp, Date())
        // This self-certifies the identity as the user ID with a SHA-256 signature and no extra
        // subpackets. The SHA-1 calculator is used for the secret-key checksum, and the secret key
        // itself is encrypted with AES-256 under the passphrase.
        val keyRingGen = org.bouncycastle.openpgp.PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION,
            pgpKp,
            identity,
            JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1),
            null,
            null,
            JcaPGPContentSignerBuilder(pgpKp.publicKey.algorithm, HashAlgorithmTags.SHA256),
            org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder(
                PGPEncryptedData.AES_256,
                JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA256)
            ).setProvider("BC").build(passphrase)
        )
        // Both rings come from the same generator, so the exported public key matches the stored
        // secret key.
        secringFile.outputStream().use { arms ->
            ArmoredOutputStream(arms).use { keyRingGen.generateSecretKeyRing().encode(it) }
        }
        pubringFile.outputStream().use { arms ->
            ArmoredOutputStream(arms).use { keyRingGen.generatePublicKeyRing().encode(it) }
        }
    }
}
