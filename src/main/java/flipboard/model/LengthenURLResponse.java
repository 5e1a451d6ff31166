package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The answer of the URL-lengthen lookup: the full URL a short one stands for.
 */
public class LengthenURLResponse extends FlipboardBaseResponse {

    public String result;
}
