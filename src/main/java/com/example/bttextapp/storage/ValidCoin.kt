package com.example.bttextapp.storage

/**
 * 有效数据类。
 */
data class ValidCoin(val id: Long, val fileData: String)
