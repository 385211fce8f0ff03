package com.example.bttextapp.security

import android.content.Context
import android.content.pm.PackageManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Challenge and response that shows a Bluetooth peer runs this same app: the verifying side sends
 * a fresh random challenge, the responding side answers with SHA-256(challenge, package, signing
 * certificates), and the verifying side sends back its verdict. Frames are a 4-byte length and
 * that many bytes, as in SendActivity and ReceiveActivity.
 */
object ApkAuthHelper {
    private const val CHALLENGE_SIZE = 32

    /** Checks the peer; returns whether its answer matched this app's own. */
    fun verifyPeer(input: DataInputStream, output: DataOutputStream, context: Context): Boolean {
        val challenge = ByteArray(CHALLENGE_SIZE).also { SecureRandom().nextBytes(it) }
        writeFrame(output, challenge)
        val ok = MessageDigest.isEqual(readFrame(input), answer(challenge, context))
        writeFrame(output, byteArrayOf(if (ok) 1 else 0))
        return ok
    }

    /** Answers the peer's challenge; returns the peer's verdict. */
    fun respondToPeer(input: DataInputStream, output: DataOutputStream, context: Context): Boolean {
        val challenge = readFrame(input)
        writeFrame(output, answer(challenge, context))
        return readFrame(input).contentEquals(byteArrayOf(1))
    }

    private fun answer(challenge: ByteArray, context: Context): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(challenge)
        digest.update(context.packageName.toByteArray(Charsets.UTF_8))
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        info.signingInfo?.apkContentsSigners?.forEach { digest.update(it.toByteArray()) }
        return digest.digest()
    }

    private fun writeFrame(output: DataOutputStream, data: ByteArray) {
        output.writeInt(data.size)
        output.write(data)
        output.flush()
    }

    private fun readFrame(input: DataInputStream): ByteArray {
        val len = input.readInt()
        if (len < 0) throw IOException("Invalid length: $len")
        return ByteArray(len).also { input.readFully(it) }
    }
}
