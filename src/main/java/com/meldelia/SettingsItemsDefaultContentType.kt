/*
 * Content-type lambda returning null for every item, whatever is passed.
 */
package com.meldelia

object SettingsItemsDefaultContentType : Function1<Any?, Unit?> {
    override fun invoke(item: Any?): Unit? = null
}
