package dev.delicate.installer

/**
 * Why a chosen folder cannot be used.
 */
enum class Unusable { NOT_MINECRAFT, NO_GAME_FOLDER }
