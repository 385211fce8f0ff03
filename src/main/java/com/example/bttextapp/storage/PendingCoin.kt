package com.example.bttextapp.storage

/**
 * 待处理数据类。
 */
data class PendingCoin(val id: Long, val fileOld: String, val fileNew: String, val hashNew: String)
