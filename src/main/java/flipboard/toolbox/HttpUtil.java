/*
 * Provides static helpers for UTF-8 URL encoding and decoding, zlib compression of byte arrays,
 * HTML escaping, and turning HTML into plain text. stripHtml works in passes over the shared
 * precompiled patterns: block tags become spaces, all remaining tags are removed, each entity is
 * decoded through decodeEntity, then white space is collapsed and trimmed. The class keeps no
 * other state.
 */
package flipboard.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * URL and HTML encoding and compression helpers.
 */
public class HttpUtil {

    /**
     * Block tags are replaced before TAG runs, so "a<p>b" becomes "a b" instead of "ab".
     */
    private static final Pattern BLOCK_TAG = Pattern.compile("(?i)</?(p|br|div|li|ul|ol|h[1-6]|tr|td|blockquote)\\b[^>]*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Group 1 is the entity body without "&" and ";", e.g. "&#x41;" gives "#x41".
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final Pattern SPACE = Pattern.compile("\\s+");

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this exception cannot occur.
            throw new AssertionError(e);
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** Compresses the bytes with zlib (the "deflate" Content-Encoding). */
    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Only a starting capacity; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buf = new byte[4096];
        // Because finish() was called first, deflate keeps producing output, at most 4096 bytes a
        // pass, until the input and the zlib trailer are all written.
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        // Releases the deflater's native memory.
        deflater.end();
        return out.toByteArray();
    }

    /** Escapes text for use in HTML; null gives "". */
    public static String htmlEscape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Strips HTML to plain text: drops the tags (block tags leave a space), decodes the entities and collapses white space.
     */
    public static String stripHtml(String html) {
        String text = TAG.matcher(BLOCK_TAG.matcher(html).replaceAll(" ")).replaceAll("");
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (m.find()) {
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(decodeEntity(m.group(1), m.group())));
        }
        m.appendTail(sb);
        // E.g. "<p>a &amp; b</p>" becomes " a &amp; b ", then " a & b ", then "a & b".
        return SPACE.matcher(sb).replaceAll(" ").trim();
    }

    /**
     * An unknown name, a malformed number, or a code point out of range (Character.toChars throws)
     * gives back the whole entity unchanged.
     */
    private static String decodeEntity(String name, String whole) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                // E.g. "#x41" parses "41" in base 16 to 65, giving "A".
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return whole;
        }
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            default: return whole;
        }
    }
}
