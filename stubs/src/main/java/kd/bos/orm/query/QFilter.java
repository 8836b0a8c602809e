// Stand-in of the host platform's query filter: "=" and "in" on a stored row.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A property that holds an object is compared by that object's id. */
    public boolean matches(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof JSONObject) {
            actual = ((JSONObject) actual).get("id");
        }
        Collection<?> accepted = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        for (Object candidate : accepted) {
            if (sameValue(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameValue(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).longValue() == ((Number) right).longValue();
        }
        return Objects.equals(left, right);
    }
}
