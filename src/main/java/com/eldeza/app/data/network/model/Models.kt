package com.eldeza.app.data.network.model

/** A file or folder of a share or drive; id is its path there. */
data class ShareFile(val id: String, val name: String, val isDir: Boolean, val size: Long = 0)

/** An opened share: which drive, its id and access code, and its title. */
data class ShareSession(val platform: String, val shareId: String, val code: String, val title: String)
