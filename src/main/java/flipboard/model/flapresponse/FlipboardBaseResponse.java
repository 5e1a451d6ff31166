package flipboard.model.flapresponse;

import flipboard.json.JsonSerializable;

/**
 * The base of content API answers: whether the call succeeded, and why not.
 */
public class FlipboardBaseResponse extends JsonSerializable {

    public boolean success;
    public int errorcode;
    public String errormessage;
}
