/*
 * Adapts a key lambda that takes an index and an item into an index-only key function over the tab
 * list.
 */
package ru.ralbevel.browser

class TabKeyFunction(private val key: (Int, Tab) -> Any, private val items: List<Tab>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
