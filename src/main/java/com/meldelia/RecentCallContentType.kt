package com.meldelia

import com.meldelia.data.screening.CallEvent

/**
 * Gives every row a null content type.
 */
class RecentCallContentType(
    private val items: List<CallEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; no content type is set.
        items[index]

        return null
    }
}
