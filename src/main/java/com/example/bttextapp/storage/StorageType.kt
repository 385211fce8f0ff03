/*
 * Defines two storage kinds that callers can select between.
 */
package com.example.bttextapp.storage

/**
 * 存储类型:有效、待处理。
 */
enum class StorageType {
    /**
     * Declaration order sets the ordinals: COIN is 0, PENDING is 1.
     */
    COIN, PENDING
}
