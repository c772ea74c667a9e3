/*
 * Picks a storage engine by name and holds the connection details for every engine side by side;
 * per the field comments, each field except backend applies to one engine only.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

/**
 * With no arguments, backend is memory, which keeps nothing across restarts. backend is a plain
 * string, so this class itself does not reject names outside the five listed.
 */
data class StorageSettings(
    @Comment(
        "Storage engine: sqlite, mysql, mongo, flatfile or memory.",
        "sqlite is one file in this folder and needs no setup. mysql also covers MariaDB.",
        "flatfile writes one JSON file per record, readable in any text editor.",
        "memory keeps everything in this process and loses it on restart - testing only."
    )
    val backend: String = "memory",
    @Comment("Connection string, used when backend is mongo.")
    val uri: String = "mongodb://localhost:27017",
    @Comment("Database name, used when backend is mongo.")
    val database: String = "lattice",
    @Comment("Database file, relative to this folder. Used when backend is sqlite.")
    val file: String = "storage.db",
    @Comment("Folder for records, relative to this folder. Used when backend is flatfile.")
    val directory: String = "data",
    val mysql: MySqlSettings = MySqlSettings(),
)
