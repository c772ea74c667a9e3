/*
 * Declares listing item ids, fetching a nullable definition by id, and giving items, one by
 * default.
 */
package net.seldario.lattice.api.item

import java.util.UUID

interface CustomItemService {
    fun definitions(): List<String>
    fun definition(id: String): CustomItemDefinition?
    fun give(uuid: UUID, id: String, amount: Int = 1): Boolean
}
