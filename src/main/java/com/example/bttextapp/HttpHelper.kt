package com.example.bttextapp

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Calls of the verification server, whose address is the setting verifier_server_url. Each call is
 * a JSON POST answered with a JSON object.
 */
object HttpHelper {

    /** The server's ASCII-armored PGP public key, which the payload is encrypted to. */
    fun postHandshake(context: Context): String =
        post(context, "handshake", JSONObject()).getString("publicKey")

    fun post(context: Context, call: String, body: JSONObject): JSONObject {
        val url = URL("${context.getString(R.string.verifier_server_url)}/$call")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw java.io.IOException("Server answered ${conn.responseCode} to $call")
            }
            return JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            conn.disconnect()
        }
    }
}

/** The server's acknowledgement of a payload: the hash under which it keeps the batch. */
data class VerificationAck(val modFileHash: String?)

/** The outcome of a batch: its status and the ids of the coins redeemed. */
data class VerificationResult(val status: String, val riscattate: List<Long>) {
    fun isSuccessful(): Boolean = status == "success"
}

/** Phase 1: sends the encrypted payload and the address list. */
fun fetchAcks(ctx: Context, addresses: String, pgpFile: File): List<VerificationAck> {
    val body = JSONObject()
        .put("addresses", addresses)
        .put("payload", Base64.encodeToString(pgpFile.readBytes(), Base64.NO_WRAP))
    val reply = HttpHelper.post(ctx, "ack", body)
    return listOf(VerificationAck(reply.optString("modFileHash").ifEmpty { null }))
}

/** Phase 2: asks for the result of the batch acknowledged under [modHash]. */
fun fetchResults(ctx: Context, addresses: String, modHash: String): List<VerificationResult> {
    val body = JSONObject().put("addresses", addresses).put("modFileHash", modHash)
    val reply = HttpHelper.post(ctx, "result", body)
    val ids = reply.optJSONArray("riscattate")
    return listOf(VerificationResult(reply.getString("status"), List(ids?.length() ?: 0) { ids!!.getLong(it) }))
}
