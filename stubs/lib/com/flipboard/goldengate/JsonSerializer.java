// Stand-in for the app maker's JavaScript bridge library (goldengate), written from this app's callers: the
// serializer the bridge turns objects into JSON and back with.
package com.flipboard.goldengate;

public interface JsonSerializer {
    <T> String toJson(T object);

    <T> T fromJson(String json, Class<T> type);
}
