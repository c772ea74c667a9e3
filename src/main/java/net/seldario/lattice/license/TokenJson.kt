/*
 * Turns objects into JSON text and back through the shared LicenseTokens.mapper, so every call
 * follows that one mapper's settings.
 */
package net.seldario.lattice.license

object TokenJson {

    fun encode(value: Any): String = LicenseTokens.mapper.writeValueAsString(value)

    /**
     * Reified T lets callers write decode<SomeType>(text); it forwards T::class.java to the
     * overload below.
     */
    inline fun <reified T : Any> decode(text: String): T = decode(text, T::class.java)

    fun <T : Any> decode(text: String, type: Class<T>): T = LicenseTokens.mapper.readValue(text, type)
}
