package com.meldelia

// Maps a list index to the key of the item at that position
class SettingsItemsKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items; otherwise returns key(item).
        return key(items[index])
    }
}
