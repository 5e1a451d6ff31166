package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/** The URLs a VAST video reports its progress to. */
public class Tracking extends JsonSerializable {
    public List<String> start;
    public List<String> firstQuartile;
    public List<String> midpoint;
    public List<String> thirdQuartile;
    public List<String> complete;
}
