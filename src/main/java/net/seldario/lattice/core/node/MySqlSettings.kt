/*
 * Collects MySQL or MariaDB connection settings in an immutable data class, defaulting to a local
 * server on port 3306 with database lattice, plus an optional JDBC options string.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

data class MySqlSettings(
    @Comment("Used when backend is mysql. MariaDB works the same way.")
    val host: String = "localhost",
    val port: Int = 3306,
    val database: String = "lattice",
    val username: String = "root",
    val password: String = "",
    @Comment("Extra JDBC options, e.g. useSsl=true&serverSslCert=/path/to/ca.pem")
    val parameters: String = "",
)
