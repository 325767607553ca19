package dev.delicate.installer

import java.util.Properties

/** Build-time metadata read from `installer.properties`. */
object InstallerInfo {
    /**
     * Loaded once; a missing resource leaves it empty and every getter returns its fallback.
     */
    private val props by lazy {
        Properties().apply {
            InstallerInfo::class.java.getResourceAsStream("/installer.properties")?.use { load(it) }
        }
    }

    /** Installer version; never `null` (falls back to "dev"). */
    val version: String
        get() = props.getProperty("version", "dev")

    val defaultReleaseBaseUrl: String
        get() = props.getProperty("releaseBaseUrl", "https://releases.example")

    /**
     * Empty when the property is unset.
     */
    val siteUrl: String
        get() = props.getProperty("siteUrl", "")
}
