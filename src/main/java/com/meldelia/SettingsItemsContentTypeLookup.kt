package com.meldelia

// Maps a list index to the content type of the item at that position
class SettingsItemsContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items; otherwise returns contentType(item).
        return contentType(items[index])
    }
}
