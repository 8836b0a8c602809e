/*
 * Validates target records. For operations in OP_SET, each record is rejected unless its
 * referenced scene allows both rule and scene editing. A save, or a submit of exactly one record,
 * then checks a condition-type target's condition, result and else JSON through RuleValidateUtil.
 * Disable and delete instead query brm_targetref for references to the records' ids and reject
 * every referenced target. Errors are attached per record, so one run reports all of them.
 */
package kd.hr.brm.opplugin.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * @desc:指标表单校验服务
 */
public class TargetValidator extends AbstractValidator {

    /**
     * Operation keys for which validateEditRule checks scene editability.
     */
    private final Set<String> OP_SET = ImmutableSetUtil.of("save",
            "delete",
            "audit",
            "unaudit",
            "submit",
            "unsubmit",
            "disable",
            "enable");

    @Override
    public void validate() {
        String optKey = this.getOperateKey();
        // 校验是否可编辑规则
        validateEditRule(optKey,this.getDataEntities());
        // 保存或单条提交时校验指标
        boolean valResult = optKey.equals("save") || (this.getDataEntities().length == 1 && optKey.equals("submit"));
        if (valResult) {
            doSaveValidate();
        } else if (optKey.equals("disable")) {
            doDisableValidate();
        } else if (optKey.equals("delete")) {
            doDeleteValidate();
        }
    }

    /**
     * 查询数据库中的 targetref,返回引用当前指标id的集合
     * @return brm_targetref实体集合
     *
     */

    public DynamicObject[] queryTarget() {
        // Collects the bill primary keys of all records and finds the brm_targetref rows whose
        // target is one of them, selecting only target.id. An empty result means no record is
        // referenced.
        Set<Object> targetIds = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getBillPkId)
                .collect(Collectors.toSet());
        QFilter targetFilter = new QFilter("target","in", targetIds);
        QFilter[] filters = {targetFilter};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_targetref");
        return helper.query("target.id",filters);
    }

    /**
     * 保存指标时进行校验
     */
    private void doSaveValidate() {
        // Only the first record is examined, and only when its targettypegroup is "condition";
        // other types pass without content checks.
        ExtendedDataEntity targetDy = this.getDataEntities()[0];
        // 指标类型为条件时才校验
        String targetType = targetDy.getDataEntity().getString("targettypegroup");
        if (HRStringUtils.equals(targetType, "condition")) {
            String conditionJson = targetDy.getDataEntity().getString("conditions");
            String resultJson = targetDy.getDataEntity().getString("results");
            String elseJson = targetDy.getDataEntity().getString("elses");
            String returnType = targetDy.getDataEntity().getString("returntype");
            RuleValidateInfo info = RuleValidateUtil.validTarget(conditionJson,returnType,resultJson,elseJson);
            // Each message from a failed check becomes a separate error on the record.
            if (!info.isSuccess()) {
                for (String msg : info.getMsgList()) {
                    this.addErrorMessage(targetDy, msg);
                }
            }
        }
    }


    /**
     * 禁用时校验 当前指标是否已经被引用
     */
    private void doDisableValidate() {
        DynamicObject [] objs = queryTarget();
        if (objs.length > 0) {
            // Reduces the reference rows to distinct target ids, so a target referenced several
            // times gets one error; for example, three refs to target 7 yield one message.
            Set<Long> targetIds = Arrays.stream(objs).map(targetRef -> targetRef.getLong("target.id"))
                    .collect(Collectors.toSet());
            // Maps each record's bill primary key to its row so that the error lands on the
            // referenced record; on a duplicate key the later row wins.
            Map<Long,ExtendedDataEntity> targetMap = Arrays.stream(this.getDataEntities()).collect(Collectors.
                    toMap(data -> (Long) data.getBillPkId(), Function.identity(), (earlier,later) -> later));
            for (Long targetId : targetIds) {
                this.addErrorMessage(targetMap.get(targetId),ResManager.loadKDString("指标已经被规则引用，不能禁用","TargetDisableValidator_0","hrmp-brm-opplugin"));
            }
        }
    }

    /**
     * 删除时校验当前指标是否已经被引用
     */
    private void doDeleteValidate() {
        // Same reference lookup as the disable check; only the error message differs.
        DynamicObject [] objs = queryTarget();
        if (objs.length > 0) {
            Set<Long> targetIds = Arrays.stream(objs).map(targetRef -> targetRef.getLong("target.id"))
                    .collect(Collectors.toSet());
            Map<Long,ExtendedDataEntity> targetMap = Arrays.stream(this.getDataEntities()).collect(Collectors.
                    toMap(data -> (Long) data.getBillPkId(), Function.identity(), (earlier,later) -> later));
            for (Long targetId : targetIds) {
                this.addErrorMessage(targetMap.get(targetId),ResManager.loadKDString("删除失败，指标被策略或规则引用。","TargetDeleteValidator_0","hrmp-brm-opplugin"));
            }
        }

    }

    /**
     * Requires both iseditrule and iseditscene on the referenced scene; the error text names that
     * scene.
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
