/*
 * Turns decision table records into rules during the operation and then broadcasts the resulting
 * rule changes. onPreparePropertys loads the head, body and policy fields that the transaction
 * step reads. Inside the transaction, each record with a body becomes a design rule when the
 * brm_policy_edit audit setting is on. Otherwise it becomes a runtime rule whose returned keys are
 * parked in operation option variables. broadcast reads those variables back after the
 * transaction, so the two steps share state only through the option.
 */
package kd.hr.brm.opplugin.web;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.util.MessageUtil;
import kd.hr.brm.business.util.RuleTransferUtil;
import kd.hr.brm.opplugin.validator.DecisionTableValidator;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class DecisionTableOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DecisionTableOp.class);

    /**
     * Without these keys the loaded records would lack the fields that getDecisionTableInfo and
     * beginOperationTransaction read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("tablehead");
        e.getFieldKeys().add("tablebody");
        e.getFieldKeys().add("policyid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new DecisionTableValidator());
    }

    /**
     * Copies only the raw head and body strings; the policy object is passed to the transfer
     * methods separately.
     */
    private DecisionTableInfo getDecisionTableInfo(DynamicObject decisionTableDy) {
        DecisionTableInfo decisionTableInfo = new DecisionTableInfo();
        decisionTableInfo.setTableHeadString(decisionTableDy.getString("tablehead"));
        decisionTableInfo.setTableBodyString(decisionTableDy.getString("tablebody"));
        return decisionTableInfo;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] decisionTableDys = e.getDataEntities();
        for (DynamicObject decisionTableDy : decisionTableDys) {
            // Records with an empty body are skipped, so they set no option variables and cause no
            // broadcast.
            if (StringUtils.isNotEmpty(decisionTableDy.getString("tablebody"))) {
                // Filled only by decisionTable2runTimeRule; the design-rule branch never reads it.
                Map<String, String> callBackMap = Maps.newHashMapWithExpectedSize(16);
                // With this flag on no option variables are set, so broadcast sends nothing.
                if (HRBaseDataConfigUtil.getAudit("brm_policy_edit")) {
                    RuleTransferUtil.decisionTable2DesignRule(
                            decisionTableDy.getDynamicObject("policyid"),
                            getDecisionTableInfo(decisionTableDy));
                } else {
                    RuleTransferUtil.decisionTable2runTimeRule(
                            decisionTableDy.getDynamicObject("policyid"),
                            getDecisionTableInfo(decisionTableDy), callBackMap);
                    // keep each record's runtime rule keys, numbered, for the broadcast after the transaction
                    String index = getOption().getVariableValue("count", "0");
                    getOption().setVariableValue("simpleKey" + index, callBackMap.get("simpleKey"));
                    getOption().setVariableValue("ids" + index, callBackMap.get("ids"));
                    getOption().setVariableValue("idMap" + index, callBackMap.get("idMap"));
                    getOption().setVariableValue("count", String.valueOf(Integer.parseInt(index) + 1));
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        LOGGER.info("savedecisiontable success, start to broadcast()!");
        int count = Integer.parseInt(getOption().getVariableValue("count", "0"));
        for (int index = 0; index < count; index++) {
            broadcast(String.valueOf(index));
        }
    }

    private void broadcast(String index) {
        // 更新已经有的规则
        try {
            String simpleKey = this.getOption().getVariableValue("simpleKey" + index, null);
            String ids = this.getOption().getVariableValue("ids" + index, null);
            // Both values must be non-empty, otherwise no update message is sent.
            if (HRStringUtils.isNotEmpty(simpleKey) && HRStringUtils.isNotEmpty(ids)) {
                MessageUtil.updateRules(simpleKey, ids);
            }
        } catch (Exception exc) {
            LOGGER.error("updateRules error:{}", exc.getMessage());
            // Any failure becomes a business exception reporting a failed save, and the removal
            // step below is then never reached.
            throw new KDBizException(
                    ResManager.loadKDString("保存失败，广播错误。", "PolicyConfigOp_2", "hrmp-brm-opplugin"));
        }
        try {
            String idMap = this.getOption().getVariableValue("idMap" + index, null);
            // Removal depends only on idMap, independent of the update check above.
            if (HRStringUtils.isNotEmpty(idMap)) {
                MessageUtil.removeRules(idMap);
            }
        } catch (Exception exp) {
            LOGGER.error("removeRules error:{}", exp.getMessage());
            throw new KDBizException(
                    ResManager.loadKDString("保存失败，广播错误。", "PolicyConfigOp_2", "hrmp-brm-opplugin"));
        }
    }

}
