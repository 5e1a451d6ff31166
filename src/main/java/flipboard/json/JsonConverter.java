/*
 * Plugs JSON into Retrofit. Each response body is parsed into the call's declared type, and each
 * request object is written as JSON labelled application/json in UTF-8.
 */
package flipboard.json;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter that reads and writes bodies as JSON through {@link JsonSerializationWrapper}.
 */
public class JsonConverter extends Converter.Factory {

    private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                // The finally block closes the body even when parsing throws, which releases the
                // connection; the exception still reaches the caller.
                try {
                    return JsonSerializationWrapper.fromJson(body.charStream(), type);
                } finally {
                    body.close();
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) {
                // Because the media type names UTF-8, the JSON string is encoded as UTF-8 bytes.
                return RequestBody.create(JSON, JsonSerializationWrapper.toJson(value));
            }
        };
    }
}
