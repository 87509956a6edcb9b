/*
 * Ignores its argument and returns null for every item, null included.
 */
package com.eldeza.app.ui.screens

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
