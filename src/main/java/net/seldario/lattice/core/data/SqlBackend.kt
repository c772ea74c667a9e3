package net.seldario.lattice.core.data

import net.seldario.lattice.api.data.Query
import net.seldario.lattice.api.log.LatticeLogger
import java.sql.Connection
import java.sql.Driver
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Relational storage over JDBC, through one shared connection.
 *
 * Documents are stored as their JSON text with the id as key.
 */
class SqlBackend(
    private val dialect: Dialect,
    private val url: String,
    private val properties: Properties,
    private val logger: LatticeLogger,
) : StorageBackend {

    override val name = dialect.label

    private val driver = try {
        Class.forName(dialect.driverClass, true, SqlBackend::class.java.classLoader)
            .getDeclaredConstructor().newInstance() as Driver
    } catch (e: ClassNotFoundException) {
        throw IllegalStateException(
            "The ${dialect.label} driver (${dialect.driverClass}) is not on the classpath. " +
                "This build does not ship it.",
            e,
        )
    }

    // One connection kept open and shared, rather than one per operation.
    //
    // Synchronised because the single connection cannot serve two statements at once.
    private val lock = Any()
    private var connection: Connection? = null
    private var closed = false

    /**
     * Every operation runs under the lock, so statements on the shared connection never overlap.
     */
    private fun <T> use(block: (Connection) -> T): T = synchronized(lock) {
        check(!closed) { "${dialect.label} storage is closed" }

        // An invalid connection is reopened rather than given up on.
        val existing = connection?.takeIf { runCatching { it.isValid(2) }.getOrDefault(false) }
        val open = existing ?: open().also { connection = it }
        block(open)
    }

    private fun open(): Connection {
        // The old connection is closed quietly; a failure here must not stop the reopen.
        connection?.let { runCatching { it.close() } }
        // The cache is cleared before connecting, so tables are re-created through whichever
        // connection comes next.
        tables.clear()

        // A raw driver's connect() returns null for a URL that is not its own, which is what
        // tells a caller to try another one; that is not the case here, so it is an error.
        val opened = driver.connect(url, properties)
            ?: error("The ${dialect.label} driver does not accept the URL $url")

        // WAL lets readers proceed during a write, and the busy timeout makes a writer wait its
        // turn instead of failing with "database is locked".
        if (dialect == Dialect.SQLITE) {
            opened.createStatement().use {
                it.execute("PRAGMA journal_mode=WAL")
                it.execute("PRAGMA busy_timeout=5000")
            }
        }
        return opened
    }

    override fun read(collection: String, id: String): String? = use { c ->
        c.prepareStatement("SELECT document FROM ${ensureTable(c, collection)} WHERE id = ?").use { s ->
            s.setString(1, id)
            s.executeQuery().use { if (it.next()) it.getString(1) else null }
        }
    }

    override fun write(collection: String, id: String, document: String): Unit = use { c ->
        c.prepareStatement(dialect.upsert(ensureTable(c, collection))).use { s ->
            s.setString(1, id)
            s.setString(2, document)
            s.executeUpdate()
        }
    }

    override fun delete(collection: String, id: String): Unit = use { c ->
        c.prepareStatement("DELETE FROM ${ensureTable(c, collection)} WHERE id = ?").use { s ->
            s.setString(1, id)
            s.executeUpdate()
        }
    }

    override fun readAll(collection: String, limit: Int): List<Pair<String, String>> = use { c ->
        c.prepareStatement("SELECT id, document FROM ${ensureTable(c, collection)} LIMIT ?").use { s ->
            s.setInt(1, limit)
            s.executeQuery().use { rs ->
                buildList {
                    // Reads every row before returning, so the result is held in memory in full.
                    while (rs.next()) add(rs.getString(1) to rs.getString(2))
                }
            }
        }
    }

    // Filtering happens in the server, over every document in the collection.
    override fun query(collection: String, query: Query): List<Pair<String, String>> =
        QueryEvaluator.run(readAll(collection, Int.MAX_VALUE).asSequence(), query)

    override fun isHealthy(): Boolean = try {
        // A connection that cannot be opened or validated throws here, which is reported as
        // unhealthy rather than propagated.
        use { true }
    } catch (e: Exception) {
        logger.warn("${dialect.label} storage is not answering: ${e.message}")
        false
    }

    override fun close() {
        synchronized(lock) {
            // Set before closing so that any later use fails its check instead of silently
            // reopening.
            closed = true
            connection?.let { c ->
                try { c.close() } catch (t: Throwable) { logger.warn("Closing ${dialect.label} storage failed", t) }
            }
            connection = null
        }
    }

    // The tables already created on the current connection; cleared whenever it is reopened.
    private val tables = ConcurrentHashMap.newKeySet<String>()

    // Connects once up front.
    init {
        // Runs after tables is initialised; use() reaches open(), which clears it, so this block
        // must stay below that declaration.
        use { }
    }

    private fun ensureTable(connection: Connection, collection: String): String {
        val table = table(collection)
        // Only the first call per table on a connection issues CREATE TABLE; later calls return
        // straight away.
        if (!tables.add(table)) return table

        try {
            connection.createStatement().use {
                it.execute(
                    "CREATE TABLE IF NOT EXISTS $table " +
                        "(id VARCHAR(191) PRIMARY KEY, document ${dialect.documentType} NOT NULL)",
                )
            }
        } catch (e: Exception) {
            // Not created after all: the next call tries again.
            tables.remove(table)
            throw e
        }
        return table
    }

    /**
     * Lattice's own tables. A collection can be called anything, but only a safe identifier is
     * ever spliced into SQL; the prefix also keeps these apart from other tables in the same
     * schema.
     */
    private fun table(collection: String): String =
        "lattice_" + collection.lowercase(java.util.Locale.ROOT).replace(Regex("[^a-z0-9_]"), "_")

    enum class Dialect(val label: String, val driverClass: String, val documentType: String) {
        SQLITE("sqlite", "org.sqlite.JDBC", "TEXT"),

        // Served by MariaDB's driver, which speaks the MySQL protocol.
        MYSQL("mysql", "org.mariadb.jdbc.Driver", "LONGTEXT");

        /** Upsert in this dialect's syntax, with the id as key and the document replaced. */
        fun upsert(table: String): String = when (this) {
            SQLITE -> "INSERT INTO $table(id, document) VALUES (?, ?) " +
                "ON CONFLICT(id) DO UPDATE SET document = excluded.document"

            MYSQL -> "INSERT INTO $table(id, document) VALUES (?, ?) " +
                "ON DUPLICATE KEY UPDATE document = VALUES(document)"
        }
    }
}
