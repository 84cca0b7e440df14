package com.dralevia.readysendgo.ui

/**
 * Content-type selector that returns null for every input, whatever its type.
 */
object HistoryItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
