/*
 * A titled web address, serialized through JsonSerializable.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class WebLink(
    val title: String, val url: String
) : JsonSerializable()
