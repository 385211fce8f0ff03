/*
 * Builds the alert dialogs that report how sending coins turned out. Every plain message goes
 * through one helper with a single OK button. On success, a list of paired devices leads on to
 * SendActivity with the ZIP path, the coin ids and the chosen address.
 */
package com.example.bttextapp

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import java.io.File

// Dialogs of MainActivity.sendCoins, shown on the main thread.

fun showIntegrityError(ctx: Context) =
    showSendDialog(ctx, "Integrity error", "coin.db failed its integrity check: nothing was sent.")

fun showNoCoins(ctx: Context) =
    showSendDialog(ctx, "No coins", "There are no coins to send.")

fun showZipMissing(ctx: Context, zipFile: File) =
    showSendDialog(ctx, "Error", "ZIP not found:\n${zipFile.absolutePath}")

fun showError(ctx: Context, e: Exception) =
    showSendDialog(ctx, "Error", "${e::class.java.simpleName}: ${e.message}")

/** Lets the user pick a paired device, then hands the ZIP and the coin ids to SendActivity. */
fun showSuccess(ctx: Context, zipFile: File, coinIds: LongArray) {
    // A missing adapter gives an empty list, so it gets the same dialog as having no paired
    // device.
    val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().toList()
    if (devices.isEmpty()) {
        showSendDialog(ctx, "No paired devices", "Pair the receiving device over Bluetooth first.")
        return
    }
    // The index passed to the click handler picks from devices, which is built once above, so each
    // label and the address sent stay in the same order.
    AlertDialog.Builder(ctx)
        .setTitle("Send ${coinIds.size} coins to")
        .setItems(devices.map { it.name ?: it.address }.toTypedArray()) { _, which ->
            ctx.startActivity(
                Intent(ctx, SendActivity::class.java)
                    .putExtra(SendActivity.EXTRA_ZIP, zipFile.absolutePath)
                    .putExtra(SendActivity.EXTRA_IDS, coinIds)
                    .putExtra(SendActivity.EXTRA_ADDR, devices[which].address)
            )
        }
        .setNegativeButton("Cancel", null)
        .show()
}

/**
 * The dialog is not cancelable, so only the OK button closes it.
 */
private fun showSendDialog(ctx: Context, title: String, message: String) {
    AlertDialog.Builder(ctx)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .setCancelable(false)
        .show()
}
