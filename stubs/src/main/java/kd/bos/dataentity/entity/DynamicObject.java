// Stand-in of the host platform's data entity: a record held as a fastjson JSONObject (shared, not copied).
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DynamicObject {

    private final JSONObject data;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    /** The object that holds the last part of a dotted name such as "scene.id"; empty when a part is missing. */
    private JSONObject owner(String name) {
        JSONObject current = data;
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1 && current != null; i++) {
            current = current.getJSONObject(parts[i]);
        }
        return current == null ? new JSONObject() : current;
    }

    private static String last(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public Object get(String name) {
        return owner(name).get(last(name));
    }

    public void set(String name, Object value) {
        owner(name).put(last(name), value);
    }

    public String getString(String name) {
        return owner(name).getString(last(name));
    }

    public boolean getBoolean(String name) {
        return owner(name).getBooleanValue(last(name));
    }

    public int getInt(String name) {
        return owner(name).getIntValue(last(name));
    }

    public long getLong(String name) {
        return owner(name).getLongValue(last(name));
    }

    public DynamicObject getDynamicObject(String name) {
        JSONObject value = owner(name).getJSONObject(last(name));
        return value == null ? null : new DynamicObject(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        JSONArray array = owner(name).getJSONArray(last(name));
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                collection.add(new DynamicObject(array.getJSONObject(i)));
            }
        }
        return collection;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }
}
