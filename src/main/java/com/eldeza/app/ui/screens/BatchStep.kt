package com.eldeza.app.ui.screens

/**
 * Four steps, with MENU first. Unlike ActionStep, it has no RENAME and lists SHARE before MOVE.
 */
enum class BatchStep { MENU, SHARE, MOVE, DELETE }
