package com.eldeza.app.ui.screens

/**
 * Returns null for any item, so every row shares one content type.
 */
object MoveStepNullContentType : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
