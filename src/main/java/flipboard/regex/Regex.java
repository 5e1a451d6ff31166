package flipboard.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A set of patterns, each standing for a token id, for a {@link Tokenizer}. Patterns are Java
 * regular expressions in which a brace that does not make a repetition ({@code {2}}, {@code {1,3}})
 * stands for itself, so {@code "{title}"} matches that text. Where several patterns match at the
 * same place, the one added first wins.
 */
public class Regex {

    private static final Pattern REPETITION = Pattern.compile("\\{\\d+(,\\d*)?\\}");

    private final List<String> patterns = new ArrayList<>();
    private final List<Integer> tokenIds = new ArrayList<>();
    private Pattern compiled;
    private int[] groupOfPattern;

    public void addPattern(String pattern, int tokenId) {
        patterns.add(escapeBraces(pattern));
        tokenIds.add(tokenId);
        compiled = null;
    }

    /** Joins the patterns into one; call after the last addPattern. */
    public void compile() {
        StringBuilder sb = new StringBuilder();
        groupOfPattern = new int[patterns.size()];
        int group = 1;
        for (int i = 0; i < patterns.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            String p = patterns.get(i);
            sb.append('(').append(p).append(')');
            groupOfPattern[i] = group;
            group += 1 + Pattern.compile(p).matcher("").groupCount();
        }
        compiled = Pattern.compile(sb.toString());
    }

    Pattern pattern() {
        if (compiled == null) {
            compile();
        }
        return compiled;
    }

    /** The token id of the pattern that matched, from the groups of a match of {@link #pattern()}. */
    int tokenIdOf(java.util.regex.Matcher m) {
        for (int i = 0; i < groupOfPattern.length; i++) {
            if (m.group(groupOfPattern[i]) != null) {
                return tokenIds.get(i);
            }
        }
        return -1;
    }

    private static String escapeBraces(String pattern) {
        StringBuilder sb = new StringBuilder(pattern.length() + 8);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                sb.append(c).append(pattern.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '{') {
                java.util.regex.Matcher m = REPETITION.matcher(pattern).region(i, pattern.length());
                if (i > 0 && m.lookingAt()) {
                    sb.append(m.group());
                    i = m.end();
                    continue;
                }
                sb.append("\\{");
            } else if (c == '}') {
                sb.append("\\}");
            } else {
                sb.append(c);
            }
            i++;
        }
        return sb.toString();
    }
}
