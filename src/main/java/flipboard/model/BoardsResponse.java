package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The answer of the board calls: the boards' table-of-contents entries.
 */
public class BoardsResponse extends FlipboardBaseResponse {

    public List<TocSection> results;
}
