// Stand-in for the app maker's JavaScript bridge library (goldengate), written from this app's callers: the app
// sets the one serializer that bridges share.
package com.flipboard.goldengate;

public final class JavaScriptBridge {
    private static JsonSerializer jsonSerializer;

    private JavaScriptBridge() {
    }

    public static void setJsonSerializer(JsonSerializer serializer) {
        jsonSerializer = serializer;
    }
}
