/*
 * Carries one cookie's name, domain and value; equality compares all three.
 */
package flipboard.model

import flipboard.json.JsonSerializable

data class Cookie(
    val name: String,
    val domain: String,
    val value: String
) : JsonSerializable()
