package flipboard.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * The serializer that persisters use to store objects as JSON.
 */
public class FlipboardSerializer {

    public void serialize(Object object, OutputStream out) throws IOException {
        JsonSerializationWrapper.toJson(object, out);
    }

    public <T> T deserialize(InputStream in, Type type) {
        return JsonSerializationWrapper.fromStream(in, type);
    }
}
