/*
 * Turns a per-item content-type function into the index-based lookup lazy lists use.
 */
package com.dralevia.readysendgo.ui

class HistoryItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
