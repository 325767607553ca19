/*
 * Declares WINDOW_ARC, a shared arc size of 32.0 for the window.
 */
package dev.delicate.installer.gui

const val WINDOW_ARC = 32.0
