/*
 * Gives every item the same null content type, so all rows share one type.
 */
package com.eldeza.app.ui.screens

/**
 * [androidx.compose.foundation.lazy.items] 的默认 contentType：对任意项都返回 null。
 */
object BatchMoveStepNullContentType : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
