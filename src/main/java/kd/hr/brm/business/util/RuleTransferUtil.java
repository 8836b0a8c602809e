/*
 * Turns a decision table into rules. The head is a JSON array of columns {"key", "type", "param",
 * "operator"} whose type is "condition" or "result"; the body is a JSON array of rows that map a
 * column key to its cell. Each row becomes one rule {policy, seq, filtercondition, results}: the
 * filled condition cells make its filtercondition, the result cells its results. The policy's
 * earlier rules are replaced, in brm_ruledesign for design rules or in brm_rule at runtime.
 */
package kd.hr.brm.business.util;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc:决策表转规则
 */
public class RuleTransferUtil {

    /**
     * 决策表转设计规则
     * @param policy 策略
     * @param info 决策表
     */
    public static void decisionTable2DesignRule(DynamicObject policy, DecisionTableInfo info) {
        replaceRules(new HRBaseServiceHelper("brm_ruledesign"), policy, info);
    }

    /**
     * 决策表转运行时规则，并回传广播所需的 simpleKey、ids 与 idMap
     * @param policy 策略
     * @param info 决策表
     * @param callBackMap 回传参数
     */
    public static void decisionTable2runTimeRule(DynamicObject policy, DecisionTableInfo info, Map<String, String> callBackMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_rule");
        String simpleKey = policy.getString("number");
        // 被替换的旧规则id与策略编码的映射
        JSONObject idMap = new JSONObject();
        for (DynamicObject oldRule : helper.query("id", policyFilter(policy))) {
            idMap.put(oldRule.getString("id"), simpleKey);
        }
        DynamicObject[] rules = replaceRules(helper, policy, info);
        callBackMap.put("simpleKey", simpleKey);
        callBackMap.put("ids", Arrays.stream(rules).map(rule -> rule.getString("id")).collect(Collectors.joining(",")));
        if (!idMap.isEmpty()) {
            callBackMap.put("idMap", idMap.toJSONString());
        }
    }

    private static QFilter[] policyFilter(DynamicObject policy) {
        return new QFilter[] {new QFilter("policy", "=", policy.getLong("id"))};
    }

    /**
     * Deletes the policy's rules in the helper's table and saves one new rule a body row.
     */
    private static DynamicObject[] replaceRules(HRBaseServiceHelper helper, DynamicObject policy, DecisionTableInfo info) {
        JSONArray head = JSON.parseArray(info.getTableHeadString());
        JSONArray body = JSON.parseArray(info.getTableBodyString());
        DynamicObject[] rules = new DynamicObject[body.size()];
        for (int i = 0; i < body.size(); i++) {
            JSONObject row = body.getJSONObject(i);
            JSONArray conditions = new JSONArray();
            JSONArray results = new JSONArray();
            for (int j = 0; j < head.size(); j++) {
                JSONObject column = head.getJSONObject(j);
                String cell = row.getString(column.getString("key"));
                if (!HRStringUtils.isNotEmpty(cell)) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("param", column.getString("param"));
                item.put("value", cell);
                if (HRStringUtils.equals(column.getString("type"), "condition")) {
                    item.put("operator", column.getString("operator"));
                    conditions.add(item);
                } else {
                    results.add(item);
                }
            }
            rules[i] = helper.generateEmptyDynamicObject();
            rules[i].set("policy", new JSONObject(Map.of("id", policy.getLong("id"))));
            rules[i].set("seq", i + 1);
            rules[i].set("filtercondition", conditions);
            rules[i].set("results", results);
        }
        helper.deleteByFilter(policyFilter(policy));
        return helper.save(rules);
    }
}
