package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A handler's answer when it needs more than "200 + JSON body": another status or response headers. */
public final class Reply {
    int status = 200;
    Object body;          // sent as StubServer.GSON JSON; null: no body
    String raw;           // sent as is (text())
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    /** 200 with the Gson JSON of body (null: empty body). */
    public static Reply json(Object body) {
        Reply r = new Reply();
        r.body = body;
        return r;
    }

    /** 200 with this text as the body, as is. */
    public static Reply text(String text) {
        Reply r = new Reply();
        r.raw = text;
        return r;
    }

    /** The given status, no body. */
    public static Reply empty(int status) {
        return new Reply().status(status);
    }

    public Reply status(int status) {
        this.status = status;
        return this;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    byte[] bytes() {
        if (raw != null) return raw.getBytes(StandardCharsets.UTF_8);
        if (body == null) return null;
        return StubServer.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }
}
