/* Stand-in for the host platform: a stored row's values. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }
}
