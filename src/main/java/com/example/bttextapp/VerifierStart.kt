/*
 * Runs one verification round for the stored pending coins. After a handshake returns a server
 * key, it zips a redeem file and PGP-encrypts it with that key. It then sends it to a joined
 * address string in two phases: first it collects acknowledgements, then it fetches results keyed
 * by the first modified-file hash received. IDs reported as redeemed are matched back to the
 * pending list and saved as valid coins, while the whole pending batch is dropped.
 * Verifier.finalize runs in finally, and counter refreshes are posted to the main looper so the UI
 * call lands on the main thread.
 */
package com.example.bttextapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.storage.PendingCoin
import com.example.bttextapp.storage.ValidCoin
import com.example.bttextapp.utils.CounterManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.coroutineScope

/**
 * Avviare il processo di verifica dei pendingCoins.
 *  - Crea lo zip e cifra
 *  - Chiama i peer
 *  - Elabora le risposte
 *  - Salva i nuovi ValidCoin e svuota pendingCoins
 *  - Aggiorna i contatori
 *  - Mostra feedback
 */
suspend fun verifyCoins(ctx: Context) {
    Verifier.isVerifying = true

    val pgp = PgpHelper(ctx)
    val storage = FileCoinStorage(ctx)

    try {

        // The handshake happens before the pending check, so a network failure is reported even
        // when there is nothing to verify.
        val serverKeyB64 = HttpHelper.postHandshake(ctx)

        val pending = storage.getAllPendingCoins()
        if (pending.isEmpty()) {
            Verifier.showToast(ctx, "No coins to verify")
            Verifier.finalize(ctx)
        } else {
            val redeemFile = File(ctx.cacheDir, "redeem.txt").apply {
                writeText(storage.createRedeemContent(pending.size))
            }
            val payloadZip = File(ctx.cacheDir, "payload.zip")
            ZipOutputStream(FileOutputStream(payloadZip)).use { zos ->
                zos.putNextEntry(ZipEntry(redeemFile.name))
                zos.write(redeemFile.readBytes())
                zos.closeEntry()
            }

            // cifra
            val encryptedFile = File(ctx.cacheDir, "payload.zip.pgp")
            // A false return becomes an exception, so the catch block shows it as an unexpected
            // error and finally still runs.
            if (!pgp.encryptFile(payloadZip, encryptedFile, serverKeyB64)) {
                throw Exception("PGP encryption error")
            }


            // ─── Prepara gli indirizzi globali per il broadcast ────────────────

            // 1) primo indirizzo fisso
            val globalAddrs = mutableListOf("1.0")

            // 2) ogni host dei peerUrls
            val peerUrls = Verifier.peerUrls
            peerUrls.forEach { url ->
                // estraggo solo l'host (remove porta e path)
                val host = java.net.URI(url).host
                globalAddrs += "peer://$host"
            }

            // 3) costruisci la stringa con il separatore //
            val globalArg = globalAddrs.joinToString(separator = "//")

            // ─── Invia a server + peers (fase 1: ACK) ───────────────────
            val acks = coroutineScope {
                fetchAcks(
                    ctx       = ctx,
                    addresses = globalArg,
                    pgpFile   = encryptedFile
                )
            }

            // Only the first distinct non-null hash across all acks is used, and other hashes are
            // ignored. If there is no hash at all, the round aborts through the catch block.
            val modHash = acks.mapNotNull { it.modFileHash }
                .distinct()
                .firstOrNull()
                ?: throw Exception("No modified hash received")

            // ─── Controlla risultato (fase 2: risultato) ──────────────────
            val results = coroutineScope {
                fetchResults(ctx, globalArg, modHash)
            }

            // ─── Filtra i risultati positivi e unisci riscattate ────────────
            val success = results.filter { it.isSuccessful() }

            // distinct merges IDs reported by several responders, so a coin redeemed twice is
            // counted once.
            val newCoinIds = success
                .flatMap { it.riscattate }
                .distinct()

            // ─── Svuota pending ─────────────────────
            val countPending = pending.size
            // The whole batch is removed however many coins were redeemed, so unredeemed pending
            // coins are not retried later.
            storage.getAndRemovePending(countPending)
            CounterManager.adjustProv(-countPending)
            Handler(Looper.getMainLooper()).post {
                (ctx as? MainActivity)?.refreshCounters()
            }

            // ─── Salva i ValidCoin ottenuti ──────────────────────────────────
            if (newCoinIds.isNotEmpty()) {
                // Associa gli ID appena ottenuti ai pendingCoins corrispondenti
                val validCoins = pending
                    .filter { c -> newCoinIds.contains(c.id) }
                    .map {
                        // Only pending coins whose id is in the redeemed list become a ValidCoin.
                        // IDs with no pending match are skipped, so validCoins.size can be below
                        // newCoinIds.size.
                        ValidCoin(it.id, it.fileNew)
                    }

                storage.appendValidCoins(validCoins)
                CounterManager.adjustCoin(validCoins.size)
                Handler(Looper.getMainLooper()).post {
                    (ctx as? MainActivity)?.refreshCounters()
                }
                Verifier.showToast(ctx, "Verification complete: ${newCoinIds.size} coins")
            } else {
                Verifier.showToast(ctx, "No valid coins in this batch")
            }
        }

    } catch (e: Exception) {
        Log.e("Verifier", "Verification error", e)
        // Network exceptions are matched before IOException because they are its subclasses and
        // would otherwise get the generic message.
        val msg = when (e) {
            is ConnectException, is UnknownHostException ->
                "Server not reachable"
            is IOException ->
                e.message ?: "I/O error"
            is org.bouncycastle.openpgp.PGPException,
            is java.security.NoSuchProviderException,
            is java.security.InvalidAlgorithmParameterException ->
                "PGP error: ${e.message}"
            else ->
                "Unexpected error: ${e.message}"
        }
        Verifier.showToast(ctx, msg)

    } finally {
        // Runs on success, empty batch and error alike, so the verifying state is always closed.
        Verifier.finalize(ctx)
        Handler(Looper.getMainLooper()).post {
            (ctx as? MainActivity)?.refreshCounters()
        }
    }
}
