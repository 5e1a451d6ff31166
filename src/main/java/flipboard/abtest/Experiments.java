package flipboard.abtest;

import java.util.Map;
import java.util.TreeMap;

/**
 * The A/B groups (cells) the user is in, by experiment, as usage events report them.
 */
public class Experiments {

    private static final Map<String, String> groups = new TreeMap<>();

    /** Records that the user is in the group of the experiment. */
    public static void setGroup(String experimentId, String groupId) {
        synchronized (groups) {
            groups.put(experimentId, groupId);
        }
    }

    /** Records the cell of an experiment that a notification was sent for. */
    public static void recordCell(String experimentId, String cellId) {
        if (experimentId != null && cellId != null) {
            setGroup(experimentId, cellId);
        }
    }

    /** The recorded groups as "experiment:group" pairs joined by commas, or null when none. */
    public static String getRunningExperiments() {
        synchronized (groups) {
            if (groups.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : groups.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(e.getKey()).append(':').append(e.getValue());
            }
            return sb.toString();
        }
    }
}
