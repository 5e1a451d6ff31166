/*
 * Formats by Formatter rules while walking each directive of the format itself, so %-E and %-e on
 * throwables can be intercepted. Text between directives is copied, each other directive is
 * formatted alone with its argument, and %% and %n go straight to String.format. Any
 * RuntimeException along the way, such as a missing argument or a bad conversion, gives the
 * fallback string.
 */
package flipboard.toolbox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String.format with two more directives for throwables: {@code %-E} gives the full stack trace and
 * {@code %-e} the throwable's one-line description. A format that does not match its arguments
 * gives the format and the arguments as they are, so logging never throws.
 */
public class Format {

    /**
     * Groups: 1 explicit index such as "2$", 2 flags, 3 width, 4 precision, 5 date prefix t or T,
     * 6 conversion letter or %.
     */
    private static final Pattern SPEC = Pattern.compile("%(\\d+\\$)?([-#+ 0,(<]*)(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])");

    public static String format(String format, Object... args) {
        // A null varargs array, as from format(f, (Object[]) null), becomes one null argument.
        if (args == null) {
            args = new Object[]{null};
        }
        StringBuilder out = new StringBuilder(format.length() + 32);
        Matcher m = SPEC.matcher(format);
        int last = 0;
        int next = 0;
        try {
            while (m.find()) {
                out.append(format, last, m.start());
                last = m.end();
                String conversion = m.group(6);
                if (conversion.equals("%") || conversion.equals("n")) {
                    out.append(String.format(m.group()));
                    continue;
                }
                int index;
                String explicit = m.group(1);
                if (explicit != null) {
                    // "2$" gives index 1. Explicit indexes don't advance next.
                    index = Integer.parseInt(explicit.substring(0, explicit.length() - 1)) - 1;
                } else {
                    index = next++;
                }
                // A missing argument throws ArrayIndexOutOfBoundsException, which the catch below
                // handles.
                Object arg = args[index];
                // Only the bare "%-E" or "%-e" with a null or Throwable argument is special;
                // "%-10e", or a number argument, goes to String.format.
                if ("-".equals(m.group(2)) && m.group(3) == null && m.group(4) == null
                        && (conversion.equals("E") || conversion.equals("e")) && (arg == null || arg instanceof Throwable)) {
                    out.append(describe((Throwable) arg, conversion.equals("E")));
                } else {
                    // Drops the explicit index, since the directive is formatted with its one
                    // argument; for example, "%2$-5s" becomes "%-5s".
                    String spec = "%" + m.group().substring(1 + (explicit == null ? 0 : explicit.length()));
                    out.append(String.format(spec, arg));
                }
            }
        } catch (RuntimeException e) {
            // For example, format("%d", "x") returns "%d, x".
            StringBuilder fallback = new StringBuilder(format);
            for (Object arg : args) {
                fallback.append(", ").append(arg);
            }
            return fallback.toString();
        }
        out.append(format, last, format.length());
        return out.toString();
    }

    /**
     * printStackTrace includes the causes, so the stack form can span many lines.
     */
    private static String describe(Throwable t, boolean stackTrace) {
        if (t == null) {
            return "null";
        }
        if (!stackTrace) {
            return t.toString();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
