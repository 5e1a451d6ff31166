package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A comment, or a contributor of a magazine: the entry of one author.
 */
public class Commentary extends JsonSerializable {

    public String userid;
}
