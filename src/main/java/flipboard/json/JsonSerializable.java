package flipboard.json;

/**
 * Base of the JSON model classes: the text form of a model is its JSON, which
 * {@link JsonSerializationWrapper#fromJson(String, Class)} reads back.
 */
public abstract class JsonSerializable {

    @Override
    public final String toString() {
        return JsonSerializationWrapper.toJson(this);
    }
}
