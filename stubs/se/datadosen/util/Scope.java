// Stand-in of the host program's API: a set of named variables over a live Map.
package se.datadosen.util;

import java.util.HashMap;
import java.util.Map;

public class Scope {

    private final Map<String, Object> map = new HashMap<>();

    public Object get(String name) {
        return map.get(name);
    }

    public boolean containsKey(String name) {
        return map.containsKey(name);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
