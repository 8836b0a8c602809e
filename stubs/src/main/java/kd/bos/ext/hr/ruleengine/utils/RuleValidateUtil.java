// Stand-in of the rule engine's checks, on conditions [{"param","operator","value"}] and results [{"param","value"}].
package kd.bos.ext.hr.ruleengine.utils;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public class RuleValidateUtil {

    private static JSONArray items(String json) {
        return json == null || json.isBlank() ? new JSONArray() : JSON.parseArray(json);
    }

    public static boolean isDecisionSetConditionEmpty(String json) {
        return items(json).isEmpty();
    }

    /** Adds a message when the list is empty or an item lacks one of the keys. */
    private static RuleValidateInfo requireKeys(RuleValidateInfo info, String json, String what, String... keys) {
        JSONArray items = items(json);
        if (items.isEmpty()) {
            info.getMsgList().add(ResManager.loadKDString("%s不能为空。", "RuleValidateUtil_0", "hrmp-ruleengine", what));
        }
        for (int i = 0; i < items.size(); i++) {
            for (String key : keys) {
                String value = items.getJSONObject(i).getString(key);
                if (value == null || value.isBlank()) {
                    info.getMsgList().add(ResManager.loadKDString("%s第%s项缺少%s。", "RuleValidateUtil_1", "hrmp-ruleengine", what, i + 1, key));
                }
            }
        }
        return info;
    }

    public static RuleValidateInfo validRosterCondition(String json) {
        return requireKeys(new RuleValidateInfo(), json, "名册条件", "param", "operator", "value");
    }

    public static RuleValidateInfo validRosterResult(String json) {
        return requireKeys(new RuleValidateInfo(), json, "名册结果", "param", "value");
    }

    public static RuleValidateInfo validDefaultResult(String json) {
        return requireKeys(new RuleValidateInfo(), json, "默认结果", "param", "value");
    }

    public static RuleValidateInfo validTarget(String conditions, String returnType, String results, String elses) {
        RuleValidateInfo info = requireKeys(new RuleValidateInfo(), conditions, "指标条件", "param", "operator", "value");
        checkValues(info, results, "指标结果", returnType);
        checkValues(info, elses, "指标否则结果", returnType);
        return info;
    }

    /** Each item's value must fit the return type: "number" a decimal, "boolean" true or false, else any text. */
    private static void checkValues(RuleValidateInfo info, String json, String what, String returnType) {
        JSONArray items = items(json);
        for (int i = 0; i < items.size(); i++) {
            String value = items.getJSONObject(i).getString("value");
            boolean fits = value != null;
            if (fits && "number".equals(returnType)) {
                try {
                    new BigDecimal(value);
                } catch (NumberFormatException e) {
                    fits = false;
                }
            } else if (fits && "boolean".equals(returnType)) {
                fits = "true".equals(value) || "false".equals(value);
            }
            if (!fits) {
                info.getMsgList().add(ResManager.loadKDString("%s第%s项的值不符合返回类型%s。", "RuleValidateUtil_2", "hrmp-ruleengine", what, i + 1, returnType));
            }
        }
    }
}
