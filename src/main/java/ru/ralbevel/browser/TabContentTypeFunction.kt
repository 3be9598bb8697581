/*
 * Gives every tab in the grid the same null content type.
 */
package ru.ralbevel.browser

class TabContentTypeFunction(private val items: List<Tab>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here before null is returned.
        items[index]
        return null
    }
}
