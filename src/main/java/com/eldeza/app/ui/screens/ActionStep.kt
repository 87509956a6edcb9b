package com.eldeza.app.ui.screens

/**
 * Five steps, with MENU first. Ordinals follow declaration order, so reordering the entries
 * changes them.
 */
internal enum class ActionStep { MENU, MOVE, SHARE, RENAME, DELETE }
