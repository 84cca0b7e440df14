/*
 * Maps a list index to its item's key through the given key function.
 */
package com.dralevia.readysendgo.ui

class HistoryItemsKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
