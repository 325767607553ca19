package dev.delicate.installer

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.http.HttpTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException

/**
 * The user-facing wording of failures, in one place.
 */
internal object Failures {

    /** A check of the release list: can't reach the server, can't read its
     *  answer, or can't parse it. [host] is who we tried to reach. */
    fun fetch(e: Throwable, host: String): String {
        // Walks e and then its causes, outermost first. take(8) caps the walk, so a long or
        // looping cause chain still ends.
        val chain = generateSequence(e) { it.cause }.take(8).toList()
        // The first matching branch wins, and each test looks at every cause in the chain. So a
        // chain holding both a timeout and a connect failure shows the timeout message. Only the
        // else branch reads e itself, using its message or its class name.
        return when {
            // The host name could not be resolved.
            chain.any { it is UnresolvedAddressException || it is UnknownHostException } ->
                "Couldn’t find $host. Are you online?"

            // Nothing answers before the deadline.
            chain.any { it is HttpTimeoutException } ->
                "$host took too long to answer"

            // The TLS handshake or certificate check failed.
            chain.any { it is SSLException || it is CertificateException } ->
                "Couldn’t open a secure connection to $host. " +
                    "An antivirus or network filter may be blocking it"

            // Arrived, but the body isn't a release list.
            chain.any { it is SerializationException } ->
                "$host answered with something that isn’t a release list. " +
                    "A Wi-Fi sign-in page or a filter may be in the way"

            // This comes after the name, timeout, TLS and parse checks. It names a refused
            // connection only when nothing more specific appears in the chain.
            chain.any { it is ConnectException } ->
                "Couldn’t connect to $host"

            else -> e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName.orEmpty()
        }
    }

    /** The write that copies a download in. */
    fun install(e: Throwable): String = when {
        // A checksum failure, recognised by its message.
        e.message.orEmpty().startsWith("SHA-256 mismatch") ->
            "The download didn’t match its published checksum, so it was thrown " +
                "away and your mods folder was left alone. Try again; if it keeps " +
                "happening, the release on the server is broken."

        // No permission to write to the mods folder.
        e is AccessDeniedException ->
            "The installer isn’t allowed to write to this mods folder. " +
                "Close Minecraft if it’s running, or pick another folder."

        // Something else holds a file open.
        e is FileSystemException ->
            "A file in this mods folder is in use, so nothing was changed. " +
                "Close Minecraft if it’s running, then try again."

        // A file name from the release server was refused.
        e.message.orEmpty().startsWith("Release server sent an unsafe file name") ->
            "The release server offered a file the installer won’t write, " +
                "so nothing was downloaded. Please report this."

        // The download or the copy failed part way.
        e is IOException ->
            "The download or the copy into your mods folder stopped part way. " +
                "Check your connection and try again."

        else -> "Something went wrong while installing."
    }
}
