package com.example.bttextapp

/**
 * A coin on its way out of the wallet: its id and its seed (the file data of coin.dat).
 */
data class Coin(val id: Long, val file: String)
