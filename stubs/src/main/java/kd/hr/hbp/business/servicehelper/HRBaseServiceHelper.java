// Stand-in of the host platform's data service: an in-memory store, one JSON array a table.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static JSONObject tables = new JSONObject();
    /** The highest id loaded or given, so that no id is given twice. */
    private static long lastId;

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Replaces the whole store; the host loads it before an operation. */
    public static void loadTables(JSONObject newTables) {
        tables = newTables == null ? new JSONObject() : newTables;
        lastId = 0;
        for (String name : tables.keySet()) {
            JSONArray table = tables.getJSONArray(name);
            for (int i = 0; i < table.size(); i++) {
                lastId = Math.max(lastId, table.getJSONObject(i).getLongValue("id"));
            }
        }
    }

    public static JSONObject getTables() {
        return tables;
    }

    private JSONArray table() {
        JSONArray table = tables.getJSONArray(entityName);
        return table == null ? new JSONArray() : table;
    }

    private List<DynamicObject> rows(QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        JSONArray table = table();
        for (int i = 0; i < table.size(); i++) {
            DynamicObject row = new DynamicObject(table.getJSONObject(i));
            boolean matched = true;
            for (QFilter filter : filters) {
                matched &= filter.matches(row);
            }
            if (matched) {
                row.getDataEntityState().setFromDatabase(true);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Every field of the matching rows is returned, whatever is selected. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return rows(filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new JSONObject());
    }

    /** Gives a row without an id the next one never given, then stores it. */
    public DynamicObject[] save(DynamicObject[] dynamicObjects) {
        JSONArray table = (JSONArray) tables.computeIfAbsent(entityName, name -> new JSONArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.get("id") == null) {
                dynamicObject.set("id", ++lastId);
            }
            table.add(dynamicObject.getData());
        }
        return dynamicObjects;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : rows(filters)) {
            table().remove(row.getData());
        }
    }
}
