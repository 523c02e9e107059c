/*
 * Stand-in for the host platform: queries on stored rows. The platform's database is not rebuilt;
 * rows are kept in memory per entity name, filled by the host's side.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();

    public static void clear() {
        ROWS.clear();
    }

    public static void store(String entity, Map<String, Object> row) {
        ROWS.computeIfAbsent(entity, name -> new ArrayList<>()).add(row);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        Map<String, Object> row = find(entity, filters);
        if (row == null) {
            return null;
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            selected.put(field.trim(), row.get(field.trim()));
        }
        return new DynamicObject(selected);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return find(entity, filters) != null;
    }

    private static Map<String, Object> find(String entity, QFilter[] filters) {
        for (Map<String, Object> row : ROWS.getOrDefault(entity, List.of())) {
            if (Arrays.stream(filters).allMatch(filter -> filter.matches(row))) {
                return row;
            }
        }
        return null;
    }
}
