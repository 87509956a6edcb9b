/*
 * Key function that returns null for every item it is given.
 */
package com.eldeza.app.ui.screens

@Suppress("unused")
private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
