/*
 * Validates policy records before an operation runs. First, for any operation in OP_SET, each
 * record is rejected when its scene does not allow both rule and scene editing. The operation key
 * then picks further checks: save and saveandconfigrule run the roster and default-result checks,
 * and submit runs them only when exactly one record is submitted. A submitted policy that already
 * exists in the database is also checked rule by rule. Failures are added with addErrorMessage
 * instead of stopping the run, so all checks report together.
 */
package kd.hr.brm.opplugin.validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * @desc:策略校验器
 */

public class PolicyValidator extends AbstractValidator {

    /**
     * Operation keys for which validateEditRule checks scene editability; any other key skips that
     * check.
     */
    private final Set<String> OP_SET = ImmutableSetUtil.of("save",
            "delete",
            "audit",
            "unaudit",
            "submit",
            "unsubmit",
            "disable",
            "enable",
            "saveandconfigrule",
            "importdata");


    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // Runs for every record before the switch, so an editability error is added alongside any
        // submit or save errors.
        validateEditRule(operationKey,datas);
        switch (operationKey) {
            case "submit":
                // Submit checks apply only to a single record; with two or more submitted records
                // only the editability check applies.
                if (datas.length == 1){
                    // 名册及默认结果校验。
                    doSaveValidator(datas);
                    // Only a policy loaded from the database (fromDatabase true) gets the per-rule
                    // checks; a policy that is new in this submit skips them.
                    if (datas[0].getDataEntity().getDataEntityState().getFromDatabase()){
                        DynamicObject policyDy = datas[0].getDataEntity();
                        // The flag decides which rule field must be filled: with enableminfirst,
                        // each entry in entryrulelist needs at least one adminorg; otherwise, each
                        // needs a non-empty filtercondition.
                        boolean enableMinfirst = policyDy.getBoolean("enableminfirst");
                        if (enableMinfirst) {
                            // 规则的行政组织不能为空。
                            List<DynamicObject> ruleNoAdminOrg =policyDy.getDynamicObjectCollection("entryrulelist").stream()
                                    .filter(dy -> dy.getDynamicObjectCollection("adminorg").size() == 0)
                                    .collect(Collectors.toList());
                            if (!ruleNoAdminOrg.isEmpty()) {
                                // Adds a single error however many rules lack an org; the
                                // collected list is only tested for emptiness.
                                addErrorMessage(datas[0],ResManager.loadKDString("操作失败，存在行政组织为空的规则，请检查。","PolicyValidator_2","hrmp-hbp-opplugin"));
                            }
                        } else {
                            // 规则的条件不能为空。
                            List<DynamicObject> ruleNoCondition = policyDy.getDynamicObjectCollection("entryrulelist").stream()
                                    .filter(dy -> RuleValidateUtil.isDecisionSetConditionEmpty(dy.getString("filtercondition")))
                                    .collect(Collectors.toList());
                            if (!ruleNoCondition.isEmpty()) {
                                addErrorMessage(datas[0],ResManager.loadKDString("操作失败，存在为空的条件规则，请检查。","PolicyValidator_1","hrmp-hbp-opplugin"));
                            }
                        }
                    }
                }
                break;
            case "save":
            case "saveandconfigrule":
                doSaveValidator(datas);
                break;
            default:
        }

    }


    /**
     * Reads only datas[0], and errors are attached to that record. Roster checks run only when
     * enablelist is set, and default-result checks only when retrundefault is set.
     */
    private void doSaveValidator(ExtendedDataEntity[] datas){
        DynamicObject policyDy = datas[0].getDataEntity();
        // 名册相关校验。
        if (policyDy.getBoolean("enablelist")){
            RuleValidateInfo info = RuleValidateUtil.validRosterCondition(policyDy.getString("rostercondition"));
            RuleValidateInfo rosterResultInfo = RuleValidateUtil.validRosterResult(policyDy.getString("rosterresult"));
            // Appends the roster-result messages to info so that one loop reports both; the
            // success test below reads info.
            info.addMsgs(rosterResultInfo.getMsgList());
            if (!info.isSuccess()) {
                for (String msg : info.getMsgList()) {
                    this.addErrorMessage(datas[0], msg);
                }
            }
        }
        // 默认结果校验。
        if (policyDy.getBoolean("retrundefault")){
            RuleValidateInfo info = RuleValidateUtil.validDefaultResult(policyDy.getString("results"));
            if (!info.isSuccess()) {
                for (String msg : info.getMsgList()) {
                    this.addErrorMessage(datas[0], msg);
                }
            }
        }
    }

    /**
     * For each record, reads its referenced scene and adds an error naming that scene when either
     * iseditrule or iseditscene is false. Both flags must be true to pass.
     */
    private void validateEditRule(String opKey, ExtendedDataEntity[] extendedDataEntities) {
        if (OP_SET.contains(opKey)) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dyn = extendedDataEntity.getDataEntity();
                DynamicObject scene = dyn.getDynamicObject("scene");
                if (!scene.getBoolean("iseditrule") || !scene.getBoolean("iseditscene")){
                    String errMsg = ResManager.loadKDString("场景“%s”在业务规则管理应用下仅支持查看，如需变更请到对应业务应用页面中操作。","SceneValidator_3","hrmp-brm-opplugin",  scene.getString("name"));
                    this.addErrorMessage(extendedDataEntity, errMsg);
                }
            }
        }
    }
}
