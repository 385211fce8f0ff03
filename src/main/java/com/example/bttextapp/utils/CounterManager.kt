package com.example.bttextapp.utils

import android.content.Context
import com.example.bttextapp.storage.FileCoinStorage
import java.util.concurrent.atomic.AtomicInteger

/**
 * 全局计数器单例类，统一管理两种计数器。
 * - 线程安全
 * - 初始化时从 FileCoinStorage 读取历史值
 * - 支持增减和读取
 */
object CounterManager {

    // 引用 FileCoinStorage，用于初始化计数
    private lateinit var fileStorage: FileCoinStorage

    // 两种计数器，使用 AtomicInteger 保证线程安全
    private val coinCount = AtomicInteger(0)

    private val provCount = AtomicInteger(0)

    /**
     * 初始化计数器，从存储中读取当前计数。
     */
    fun initialize(context: Context) {
        fileStorage = FileCoinStorage(context)
        coinCount.set(fileStorage.getCoinCount())
        provCount.set(fileStorage.getProvCount())
    }

    /** 增减 coinCount */
    fun adjustCoin(delta: Int) {
        coinCount.addAndGet(delta)
    }

    /** 增减 provCount */
    fun adjustProv(delta: Int) {
        provCount.addAndGet(delta)
    }

    /** 获取 coinCount */
    fun getCoinCount(): Int = coinCount.get()

    /** 获取 provCount */
    fun getProvCount(): Int = provCount.get()
}
