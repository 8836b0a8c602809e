// Stand-in of the host platform's message queue: keeps what is published in memory.
package kd.bos.mq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MessageQueue {

    private static final JSONArray PUBLISHED = new JSONArray();

    public static void publish(String queue, JSONObject message) {
        JSONObject entry = new JSONObject();
        entry.put("queue", queue);
        entry.put("message", message);
        PUBLISHED.add(entry);
    }

    public static JSONArray getPublished() {
        return PUBLISHED;
    }
}
