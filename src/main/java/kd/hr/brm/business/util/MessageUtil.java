/*
 * Broadcasts rule changes to the rule engine: an update message for the rules a policy now has,
 * and a removal message for the rules it no longer has.
 */
package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MessageQueue;

/**
 * @desc:规则广播
 */
public class MessageUtil {

    /**
     * The rule engine's broadcast queue.
     */
    private static final String RULE_QUEUE = "hrmp_ruleengine_broadcast";

    /**
     * 更新规则
     * @param simpleKey 策略编码
     * @param ids 逗号分隔的规则id
     */
    public static void updateRules(String simpleKey, String ids) {
        JSONObject message = new JSONObject();
        message.put("type", "update");
        message.put("simpleKey", simpleKey);
        message.put("ids", ids);
        MessageQueue.publish(RULE_QUEUE, message);
    }

    /**
     * 移除规则
     * @param idMap 被移除的规则id与策略编码的映射（JSON）
     */
    public static void removeRules(String idMap) {
        JSONObject message = new JSONObject();
        message.put("type", "remove");
        message.put("idMap", JSON.parseObject(idMap));
        MessageQueue.publish(RULE_QUEUE, message);
    }
}
