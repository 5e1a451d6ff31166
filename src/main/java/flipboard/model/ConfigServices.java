/*
 * Its services list starts empty, while readLaterServices stays null unless the JSON provides it.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * The root of services.json.
 */
public class ConfigServices extends JsonSerializable {

    public List<ConfigService> services = new ArrayList<>();
    public List<ConfigService> readLaterServices;
}
