package flipboard.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for deserialization: subclass it anonymously, e.g.
 * {@code new TypeDescriptor<Map<String, Object>>() {}.getType()}.
 */
public abstract class TypeDescriptor<T> {

    private final Type type;

    protected TypeDescriptor() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("TypeDescriptor must be created with a type argument");
        }
        type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
