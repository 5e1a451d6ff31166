package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A content API answer whose result is any JSON value (a map for objects).
 */
public class FlapObjectResult extends FlipboardBaseResponse {

    public Object result;
}
