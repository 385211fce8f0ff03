/*
 * STAND-IN for the coin verification server, which can't be had here. It listens on loopback,
 * makes its own PGP key pair with Bouncy Castle and answers the app's three calls (HttpHelper):
 *   POST /handshake -> {"publicKey": armored public key}
 *   POST /ack       {"addresses", "payload": Base64 of the PGP-encrypted payload.zip}
 *                   -> decrypts it, keeps the batch of redeem.txt (lines id//fileOld//hashNew),
 *                      answers {"modFileHash": SHA-256 of the batch}
 *   POST /result    {"addresses", "modFileHash"} -> accepts each line whose coin it has not seen,
 *                      or whose recorded hash is SHA-256(fileOld); records hashNew; answers
 *                      {"status": "success", "riscattate": [accepted ids]}
 * So a coin's seed can be spent once. Run it on its own with the README's command.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory
import org.json.JSONArray
import org.json.JSONObject

class VerificationServerStub private constructor(private val server: HttpServer) {
    private val keyPair: BcPGPKeyPair
    private val armoredPublicKey: String
    private val batches = ConcurrentHashMap<String, List<String>>()
    private val recordedHashes = ConcurrentHashMap<Long, String>()

    init {
        val rsa = RSAKeyPairGenerator().apply {
            init(RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), SecureRandom(), 2048, 80))
        }.generateKeyPair()
        keyPair = BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa, Date())
        val ring = PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION, keyPair, "verifier@stub.local",
            BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
            BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), null
        ).generatePublicKeyRing()
        val out = ByteArrayOutputStream()
        ArmoredOutputStream(out).use { ring.encode(it) }
        armoredPublicKey = out.toString(Charsets.US_ASCII)

        server.createContext("/handshake") { reply(it) { JSONObject().put("publicKey", armoredPublicKey) } }
        server.createContext("/ack") { reply(it, ::ack) }
        server.createContext("/result") { reply(it, ::result) }
        server.start()
    }

    private fun ack(request: JSONObject): JSONObject {
        val zip = decrypt(Base64.getDecoder().decode(request.getString("payload")))
        val redeem = ZipInputStream(zip.inputStream()).use { zis ->
            generateSequence { zis.nextEntry }.firstOrNull { it.name == "redeem.txt" }
                ?: throw IllegalArgumentException("redeem.txt not found")
            zis.readBytes()
        }
        val hash = sha256Hex(redeem)
        batches[hash] = redeem.toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }
        return JSONObject().put("modFileHash", hash)
    }

    private fun result(request: JSONObject): JSONObject {
        val lines = batches.remove(request.getString("modFileHash"))
            ?: return JSONObject().put("status", "unknown batch").put("riscattate", JSONArray())
        val accepted = JSONArray()
        synchronized(recordedHashes) {
            for (line in lines) {
                val parts = line.split("//")
                val id = parts.getOrNull(0)?.toLongOrNull() ?: continue
                if (parts.size < 3) continue
                val recorded = recordedHashes[id]
                if (recorded == null || recorded == sha256Hex(parts[1].toByteArray(Charsets.UTF_8))) {
                    recordedHashes[id] = parts[2]
                    accepted.put(id)
                }
            }
        }
        return JSONObject().put("status", "success").put("riscattate", accepted)
    }

    private fun decrypt(message: ByteArray): ByteArray {
        val factory = BcPGPObjectFactory(PGPUtil.getDecoderStream(message.inputStream()))
        val list = generateSequence { factory.nextObject() }.filterIsInstance<PGPEncryptedDataList>().first()
        val data = list.encryptedDataObjects.asSequence().filterIsInstance<PGPPublicKeyEncryptedData>()
            .first { it.keyID == keyPair.keyID }
        val clear = BcPGPObjectFactory(data.getDataStream(BcPublicKeyDataDecryptorFactory(keyPair.privateKey)))
        val literal = clear.nextObject() as PGPLiteralData
        val bytes = literal.inputStream.readBytes()
        if (!data.isIntegrityProtected || !data.verify()) throw IllegalArgumentException("integrity check failed")
        return bytes
    }

    private fun reply(exchange: HttpExchange, handler: (JSONObject) -> JSONObject) {
        val (code, body) = try {
            val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            200 to handler(JSONObject(request.ifBlank { "{}" })).toString()
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString()).toString()
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)

    companion object {
        /** The port of the app's setting verifier_server_url. */
        const val DEFAULT_PORT = 8790

        fun start(port: Int = DEFAULT_PORT): VerificationServerStub =
            VerificationServerStub(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))

        private fun sha256Hex(data: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: DEFAULT_PORT
            start(port)
            println("Verification server stand-in listening on 127.0.0.1:$port")
        }
    }
}
