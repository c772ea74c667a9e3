package net.seldario.lattice.license

import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * A hash of the OS install's own machine id (Windows `MachineGuid`, the macOS
 * `IOPlatformUUID`, or the Linux `/etc/machine-id`).
 *
 * Only if the OS id cannot be read does it fall back to the host name and MAC
 * addresses.
 */
object MachineId {

    /**
     * The hardware id hashed with SHA-256, hex encoded so it is a stable fixed
     * length string.
     *
     * [warn] is invoked with a message and the cause if the OS machine id could
     * not be read and the network fallback had to be used instead.
     */
    fun compute(warn: (message: String, cause: Exception) -> Unit): String {
        // The network fallback is used only when the OS id is null.
        val source = osMachineId(warn) ?: networkFallback()
        return MessageDigest.getInstance("SHA-256")
            .digest("lattice-hwid:$source".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * The OS's own machine id, or null if it cannot be read. On Linux the
     * standard id is either `/etc/machine-id` (systemd) or
     * `/var/lib/dbus/machine-id` (D-Bus).
     *
     * A failure here is not thrown: it is reported through [warn] and yields
     * null, which drops to the network fallback.
     */
    private fun osMachineId(warn: (String, Exception) -> Unit): String? {
        val os = System.getProperty("os.name").lowercase()
        return try {
            when {
                os.contains("win") -> {
                    val out = command(
                        "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                        "/v", "MachineGuid",
                    ) ?: return null
                    Regex("""MachineGuid\s+REG_SZ\s+(\S+)""").find(out)?.groupValues?.get(1)
                }
                os.contains("mac") -> {
                    val out = command("ioreg", "-rd1", "-c", "IOPlatformExpertDevice") ?: return null
                    Regex(""""IOPlatformUUID" = "([^"]+)"""").find(out)?.groupValues?.get(1)
                }
                else -> // Linux and the rest of the unix family.
                    listOf("/etc/machine-id", "/var/lib/dbus/machine-id")
                        .map { Path.of(it) }
                        .firstNotNullOfOrNull { path ->
                            if (Files.isReadable(path)) Files.readString(path).trim().takeIf { it.isNotEmpty() } else null
                        }
            }
        } catch (e: Exception) {
            // Only exceptions are reported, so a missing id that produced null above falls back
            // silently.
            warn("Could not read the OS machine id, falling back to network hardware", e)
            null
        }
    }

    /** The fallback: host name plus the hardware MAC addresses, sorted so the order is stable. */
    private fun networkFallback(): String {
        val macs = NetworkInterface.networkInterfaces()
            .toList()
            .filter { !it.isLoopback && !it.isVirtual }
            .mapNotNull { it.hardwareAddress?.joinToString(":") { b -> "%02x".format(b) } }
            .sorted()
        // If the host name cannot be resolved, it becomes empty and the id rests on the MAC
        // addresses alone.
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("")
        // With no host and no MACs, the result is just "|", so every such machine gets the same
        // hash.
        return "$host|${macs.joinToString(",")}"
    }

    /** Runs a command and returns its output, or null if it times out or exits non-zero. */
    private fun command(vararg args: String): String? {
        val process = ProcessBuilder(*args).redirectErrorStream(true).start()
        // The output is read to the end before waiting, so the time limit only starts once the
        // stream closes.
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        return if (process.exitValue() == 0) output else null
    }
}
