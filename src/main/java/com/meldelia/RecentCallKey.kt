/*
 * Turns a key function of index and item into an index-only lookup over items.
 */
package com.meldelia

import com.meldelia.data.screening.CallEvent

class RecentCallKey(
    private val key: (index: Int, item: CallEvent) -> Any,
    private val items: List<CallEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
