/*
 * Pairs a platform string with a label, compared by value as a data class.
 */
package com.eldeza.app.ui.screens

internal data class ThreadPlatform(val platform: String, val label: String)
