package flipboard.regex;

import java.util.regex.Matcher;

/**
 * Walks a string from the start, splitting it into the tokens that a {@link Regex} matches.
 */
public class Tokenizer {

    private final String text;
    private Regex regex;
    private Matcher matcher;
    private int position;
    private int tokenId = -1;
    private String tokenText;

    public Tokenizer(String text) {
        this.text = text;
    }

    public void useRegex(Regex regex) {
        this.regex = regex;
        this.matcher = regex.pattern().matcher(text);
        this.position = 0;
    }

    /**
     * Moves to the next token.
     *
     * @return its token id, or -1 at the end of the text (or where no pattern matches)
     */
    public int next() {
        tokenId = -1;
        tokenText = null;
        if (position >= text.length()) {
            return -1;
        }
        matcher.region(position, text.length());
        if (!matcher.lookingAt() || matcher.end() == position) {
            return -1;
        }
        tokenText = matcher.group();
        tokenId = regex.tokenIdOf(matcher);
        position = matcher.end();
        return tokenId;
    }

    public int tokenId() {
        return tokenId;
    }

    public String tokenText() {
        return tokenText;
    }
}
