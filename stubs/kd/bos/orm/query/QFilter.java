/*
 * Stand-in for the host platform: a query condition. Only "=" is served; it compares as a database
 * column does, so numbers match by value (a Long 100 matches a stored 100) and null matches nothing.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class QFilter {

    private final Map<String, Object> equals = new LinkedHashMap<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        equals.put(property, value);
        return this;
    }

    public boolean matches(Map<String, Object> row) {
        for (Map.Entry<String, Object> condition : equals.entrySet()) {
            if (!same(row.get(condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(value.toString())) == 0;
        }
        return stored != null && Objects.equals(stored, value);
    }
}
