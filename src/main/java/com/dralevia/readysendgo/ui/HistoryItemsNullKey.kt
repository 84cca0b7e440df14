package com.dralevia.readysendgo.ui

/**
 * Key selector that returns null for every input, whatever its type.
 */
object HistoryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
