package flipboard.app

import com.flipboard.goldengate.JsonSerializer

import flipboard.json.JsonSerializationWrapper

/**
 * Connects JsonSerializationWrapper to the goldengate JsonSerializer: toJson serializes and
 * fromJson parses.
 */
class GoldenGateJsonSerializer : JsonSerializer {
    override fun <T> toJson(`object`: T): String? {
        return JsonSerializationWrapper.toJson(`object`)
    }

    override fun <T> fromJson(json: String, clazz: Class<T>): T? {
        return JsonSerializationWrapper.fromJson(json, clazz)
    }
}
