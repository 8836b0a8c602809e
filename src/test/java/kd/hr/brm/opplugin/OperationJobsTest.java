/*
 * Each test drives brm plug-ins through OperationRunner.run, passing the plug-in class, entity,
 * operation key, records and seeded tables as JSON, and asserts the returned "id: message" error
 * lines, the rows left in HRBaseServiceHelper's tables and the messages on MessageQueue. Each run
 * loads the store from its tables argument and clears the published list first. A test that needs
 * one run's rows in the next passes them on through getTables(). The decision table tests follow a
 * save through its validator to the rule rows RuleTransferUtil writes and the update and removal
 * messages MessageUtil sends.
 */
package kd.hr.brm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.host.OperationRunner;
import kd.bos.mq.MessageQueue;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Runs each job through the host's runner, as the platform calls the plug-ins.
 */
class OperationJobsTest {

    /**
     * Both edit flags are true, so this scene passes the editability check; its name "Leave" is
     * what VIEW_ONLY quotes.
     */
    private static final String SCENE = "{\"id\": 1, \"name\": \"Leave\", \"iseditrule\": true, \"iseditscene\": true}";
    /**
     * Expected refusal for a scene that forbids changes here; it is built with the scene name
     * "Leave" from SCENE and shared by the policy and scene tests.
     */
    private static final String VIEW_ONLY = "场景“Leave”在业务规则管理应用下仅支持查看，如需变更请到对应业务应用页面中操作。";
    /**
     * One condition column c1 (age >) and one result column r1 (days): a body row {"c1": "30",
     * "r1": "10"} becomes filtercondition [{"param": "age", "operator": ">", "value": "30"}] and
     * results [{"param": "days", "value": "10"}].
     */
    private static final String HEAD = "[{\"key\": \"c1\", \"type\": \"condition\", \"param\": \"age\", \"operator\": \">\"},"
            + " {\"key\": \"r1\", \"type\": \"result\", \"param\": \"days\"}]";

    /**
     * Records and tables are spliced in as raw text, so they must already be valid JSON; plugin is
     * a class name relative to kd.hr.brm.opplugin.
     */
    private static List<String> run(String plugin, String entity, String operation, String records, String tables) throws Exception {
        return OperationRunner.run("{\"plugin\": \"kd.hr.brm.opplugin." + plugin + "\", \"entity\": \"" + entity
                + "\", \"operation\": \"" + operation + "\", \"records\": " + records + ", \"tables\": " + tables + "}");
    }

    /**
     * PolicyValidator is an AbstractValidator, so the runner validates the records as given,
     * without trimming their fields.
     */
    private static List<String> policy(String operation, String records, String tables) throws Exception {
        return run("validator.PolicyValidator", "brm_policy", operation, records, tables);
    }

    /**
     * Saves decision table 30 for policy 5 numbered P5; body is inserted as JSON, so passing
     * "\"\"" gives an empty-string body. Because DecisionTableOp is an operation, the runner keeps
     * only the fields it asks for plus id.
     */
    private static List<String> decisionTable(String body, String tables) throws Exception {
        return run("web.DecisionTableOp", "brm_decisiontable", "save", "[{\"id\": 30, \"name\": \"Leave days\","
                + " \"policyid\": {\"id\": 5, \"number\": \"P5\"}, \"tablehead\": " + HEAD + ", \"tablebody\": " + body + "}]", tables);
    }

    /**
     * Gives null for a table the run never wrote, as the audit test relies on.
     */
    private static JSONArray table(String name) {
        return HRBaseServiceHelper.getTables().getJSONArray(name);
    }

    @Test
    void policyChecks() throws Exception {
        // Policy 5 has one rule whose condition list is empty.
        String records = "[{\"id\": 5, \"scene\": " + SCENE + ", \"entryrulelist\": [{\"filtercondition\": []}]}]";
        // With brm_policy holding id 5 the runner marks the record as loaded from the database,
        // and the empty-condition rule is refused; with "{}" the same record counts as new.
        assertEquals(List.of("5: 操作失败，存在为空的条件规则，请检查。"), policy("submit", records, "{\"brm_policy\": [{\"id\": 5}]}"));
        // a new policy skips the per-rule checks
        assertEquals(List.of(), policy("submit", records, "{}"));
    }

    @Test
    void policyEditabilityOnlyForOperationsOfItsSet() throws Exception {
        // iseditrule is false while iseditscene stays true.
        String records = "[{\"id\": 5, \"scene\": {\"id\": 1, \"name\": \"Leave\", \"iseditrule\": false, \"iseditscene\": true}}]";
        // saveandconfigrule is refused but view passes, so the editability check applies only to
        // certain operation keys.
        assertEquals(List.of("5: " + VIEW_ONLY), policy("saveandconfigrule", records, "{}"));
        assertEquals(List.of(), policy("view", records, "{}"));
    }

    @Test
    void policySaveReportsRosterAndDefaultResultTogether() throws Exception {
        // The roster condition lacks value, the roster result is empty, and retrundefault is on
        // while results is empty.
        String records = """
                [{"id": 5, "scene": %s, "enablelist": true, "rostercondition": [{"param": "age", "operator": ">"}],
                  "rosterresult": [], "retrundefault": true, "results": ""}]""".formatted(SCENE);
        // All three faults are reported in this order rather than stopping at the first;
        // "第1项缺少value" names the 1-based item and the missing key.
        assertEquals(List.of("5: 名册条件第1项缺少value。", "5: 名册结果不能为空。", "5: 默认结果不能为空。"),
                policy("save", records, "{}"));
        // two submitted records only get the editability check
        String two = records.replace("\"\"}]", "\"\"}, {\"id\": 6, \"scene\": " + SCENE + "}]");
        assertEquals(List.of(), policy("submit", two, "{}"));
    }

    @Test
    void policyWithEnableMinfirstChecksAdminOrgInsteadOfCondition() throws Exception {
        String records = """
                [{"id": 5, "scene": %s, "enableminfirst": true,
                  "entryrulelist": [{"adminorg": [{"id": 1}], "filtercondition": []}, {"adminorg": [], "filtercondition": []}]}]"""
                .formatted(SCENE);
        // One message for the rule with an empty adminorg; neither empty filtercondition is
        // reported, so with enableminfirst the condition check does not run.
        assertEquals(List.of("5: 操作失败，存在行政组织为空的规则，请检查。"), policy("submit", records, "{\"brm_policy\": [{\"id\": 5}]}"));
    }

    @Test
    void sceneChecks() throws Exception {
        // Scene 3 is not editable; scene 1 has a policy, scene 2 a target, and scene 4 neither.
        String records = """
                [{"id": 1, "iseditscene": true}, {"id": 2, "iseditscene": true},
                 {"id": 3, "name": "Leave", "iseditscene": false}, {"id": 4, "iseditscene": true}]""";
        String tables = "{\"brm_policy\": [{\"id\": 11, \"scene\": {\"id\": 1}, \"enable\": \"0\"}],"
                + " \"brm_target\": [{\"id\": 21, \"scene\": {\"id\": 2}, \"enable\": \"0\"}]}";
        String refused = "只可删除使用状态为启用且场景下无策略、无指标的场景。";
        // The editability error for 3 comes before the delete refusals for 1 and 2; scene 4
        // passes. Policy 11 blocks deletion although its enable is "0".
        assertEquals(List.of("3: " + VIEW_ONLY, "1: " + refused, "2: " + refused),
                run("validator.SceneValidator", "brm_scene", "delete", records, tables));
    }

    @Test
    void sceneSaveWithEnableZeroRunsTheDisableChecks() throws Exception {
        // Scene 1 has two enabled policies and one enabled target; scene 2 has only a disabled
        // policy.
        String tables = """
                {"brm_policy": [{"id": 11, "scene": {"id": 1}, "enable": "1"}, {"id": 12, "scene": {"id": 1}, "enable": "1"},
                                {"id": 13, "scene": {"id": 2}, "enable": "0"}],
                 "brm_target": [{"id": 21, "scene": {"id": 1}, "enable": "1"}]}""";
        String records = "[{\"id\": 1, \"iseditscene\": true, \"enable\": \"0\"}, {\"id\": 2, \"iseditscene\": true}]";
        // Scene 1 gets one message per kind, not one per policy, even with two enabled policies;
        // scene 2 has no enable value and is not checked.
        assertEquals(List.of("1: 场景下存在未禁用的策略，不允许禁用场景。", "1: 场景下存在未禁用的指标，不允许禁用场景。"),
                run("validator.SceneValidator", "brm_scene", "save", records, tables));
        // Turning enable "0" into "1" stops the disable checks, so no errors.
        assertEquals(List.of(), run("validator.SceneValidator", "brm_scene", "save", records.replace("\"0\"", "\"1\""), tables));
    }

    @Test
    void targetChecks() throws Exception {
        String records = "[{\"id\": 7, \"scene\": " + SCENE + "}, {\"id\": 8, \"scene\": " + SCENE + "}]";
        // Three references all point to target 7; target 8 has none.
        String tables = "{\"brm_targetref\": [{\"id\": 1, \"target\": {\"id\": 7}}, {\"id\": 2, \"target\": {\"id\": 7}},"
                + " {\"id\": 3, \"target\": {\"id\": 7}}]}";
        // Target 7 is reported once despite three references, and target 8 passes.
        assertEquals(List.of("7: 指标已经被规则引用，不能禁用"), run("validator.TargetValidator", "brm_target", "disable", records, tables));
        assertEquals(List.of("7: 删除失败，指标被策略或规则引用。"), run("validator.TargetValidator", "brm_target", "delete", records, tables));
    }

    @Test
    void targetSaveChecksOnlyConditionTargets() throws Exception {
        // The condition lacks operator, result "abc" is not a number, and the else value "2.5" is
        // a valid decimal, so only two messages follow.
        String records = """
                [{"id": 7, "scene": %s, "targettypegroup": "condition", "returntype": "number",
                  "conditions": [{"param": "age", "value": "30"}], "results": [{"value": "abc"}], "elses": [{"value": "2.5"}]}]"""
                .formatted(SCENE);
        assertEquals(List.of("7: 指标条件第1项缺少operator。", "7: 指标结果第1项的值不符合返回类型number。"),
                run("validator.TargetValidator", "brm_target", "save", records, "{}"));
        // With targettypegroup "fixed" none of these checks run.
        assertEquals(List.of(), run("validator.TargetValidator", "brm_target", "save", records.replace("\"condition\"", "\"fixed\""), "{}"));
    }

    @Test
    void decisionTableSave() throws Exception {
        // Two valid rows, so the save goes through.
        assertEquals(List.of(), decisionTable("[{\"c1\": \"50\", \"r1\": \"15\"}, {\"c1\": \"30\", \"r1\": \"10\"}]", "{}"));
        JSONArray rules = table("brm_rule");
        assertEquals(2, rules.size());
        // Index 1 is the rule from the second row, c1 "30" and r1 "10".
        assertEquals(JSON.parseArray("[{\"param\": \"age\", \"operator\": \">\", \"value\": \"30\"}]"),
                rules.getJSONObject(1).getJSONArray("filtercondition"));
        assertEquals(JSON.parseArray("[{\"param\": \"days\", \"value\": \"10\"}]"), rules.getJSONObject(1).getJSONArray("results"));
        // One update message whose ids "1,2" are the new rule ids joined in row order; there is no
        // removal because policy 5 had no earlier rules.
        assertEquals(JSON.parseArray("[{\"queue\": \"hrmp_ruleengine_broadcast\", \"message\": {\"type\": \"update\", \"simpleKey\": \"P5\", \"ids\": \"1,2\"}}]"),
                MessageQueue.getPublished());
        // a second save replaces the rules and broadcasts their removal
        assertEquals(List.of(), decisionTable("[{\"c1\": \"40\", \"r1\": \"12\"}]", HRBaseServiceHelper.getTables().toJSONString()));
        // The single new rule gets id 3.
        assertEquals(3L, table("brm_rule").getJSONObject(0).getLongValue("id"));
        // Message 0 of this run is the update, and message 1 the removal of the replaced rules.
        JSONObject removal = MessageQueue.getPublished().getJSONObject(1).getJSONObject("message");
        // Each replaced rule id maps to the policy number P5.
        assertEquals(JSON.parseObject("{\"1\": \"P5\", \"2\": \"P5\"}"), removal.getJSONObject("idMap"));
    }

    @Test
    void decisionTableBroadcastsEveryRecordsRules() throws Exception {
        String record = "{\"id\": 30, \"policyid\": {\"id\": 5, \"number\": \"P5\"}, \"tablehead\": " + HEAD
                + ", \"tablebody\": [{\"c1\": \"50\", \"r1\": \"15\"}]}";
        // The replacements turn policy 5/P5 and record 30 into 6/P6 and 31; they also change the
        // cells 50 and 15 into 60 and 16, which this test does not check.
        assertEquals(List.of(), run("web.DecisionTableOp", "brm_decisiontable", "save",
                "[" + record + ", " + record.replace("5", "6").replace("30", "31") + "]", "{}"));
        // One update per record, in record order.
        assertEquals(List.of("P5", "P6"), MessageQueue.getPublished().stream()
                .map(sent -> ((JSONObject) sent).getJSONObject("message").getString("simpleKey")).toList());
    }

    @Test
    void decisionTableWithAuditWritesDesignRulesAndPublishesNothing() throws Exception {
        // With audit on for brm_policy_edit, the rules go to brm_ruledesign.
        assertEquals(List.of(), decisionTable("[{\"c1\": \"50\", \"r1\": \"15\"}]",
                "{\"hbp_basedataconfig\": [{\"entity\": \"brm_policy_edit\", \"audit\": true}]}"));
        assertEquals(1, table("brm_ruledesign").size());
        // Nothing is written to brm_rule and nothing is broadcast.
        assertNull(table("brm_rule"));
        assertEquals(0, MessageQueue.getPublished().size());
    }

    @Test
    void decisionTableWritesNothingForAnEmptyOrRefusedBody() throws Exception {
        // An empty body raises no error.
        assertEquals(List.of(), decisionTable("\"\"", "{}"));
        // Row 1 has no result and row 2 no condition, giving one message each with its 1-based
        // row.
        assertEquals(List.of("30: 决策表第1行的结果不能为空。", "30: 决策表第2行至少需要填写一个条件。"),
                decisionTable("[{\"c1\": \"50\"}, {\"r1\": \"15\"}]", "{}"));
        // After the refused run the store is still empty, because the runner skips the transaction
        // when any validator reports an error.
        assertEquals("{}", HRBaseServiceHelper.getTables().toJSONString());
        assertEquals(0, MessageQueue.getPublished().size());
    }
}
