/*
 * Validates scene records. For operations in OP_SET, any scene whose own iseditscene flag is false
 * is rejected. Delete is then refused for scenes that still have policies or targets. Disabling,
 * either through the disable operation or a save whose enable value is "0", is refused while any
 * of the scene's policies or targets are still enabled. Policies and targets are fetched in bulk
 * through SceneServiceHelper for all scene ids at once and then looked up per scene in the
 * returned maps.
 */
package kd.hr.brm.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.brm.business.web.SceneServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * @desc:场景校验器
 */

public class SceneValidator extends AbstractValidator {

    /**
     * Shared by validateDelete and validateDisable to fetch the policies and targets belonging to
     * a set of scene ids.
     */
    private final SceneServiceHelper helper =  new SceneServiceHelper();
    /**
     * Operation keys for which validateEditScene runs; unlike the policy and target validators,
     * this set has no saveandconfigrule or importdata.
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
        // 操作标识
        String operation = this.getOperateKey();
        // 场景id集合，用于校验
        Set<Long> sceneIdSet = Arrays.stream(getDataEntities()).map(dataEntity -> (Long) dataEntity.getBillPkId())
                .collect(Collectors.toSet());
        //校验场景是否可编辑
        validateEditScene(operation,this.getDataEntities());
        // 根据不同操作标识进行校验
        if (HRStringUtils.equals(operation, "delete")){
            // Delete and disable are exclusive branches, so a delete never runs the enabled-policy
            // or enabled-target checks.
            validateDelete(sceneIdSet);
        } else if ((HRStringUtils.equals(operation, "disable"))
                || (HRStringUtils.equals(operation, "save") && Integer.parseInt((String)this.getDataEntities()[0].getValue("enable"))== 0)) {
            // For a save, only the first record's enable value decides this branch; a value of "0"
            // applies the disable checks to every scene id in the batch.
            validateDisable(sceneIdSet);
        }
    }

    /**
     * 删除场景相关校验
     * @param sceneIdSet  需要删除的场景id
     */
    private void validateDelete(Set<Long> sceneIdSet) {
        Map<Long, List<DynamicObject>> policyMap = helper.queryPolicyByScene(sceneIdSet);
        Map<Long, List<DynamicObject>> targetMap = helper.queryTargetByScene(sceneIdSet);
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        for (ExtendedDataEntity scene : dataCol) {
            // Reads the id field of the entity, while the set passed to the helper was built from
            // getBillPkId.
            Long sceneId = scene.getDataEntity().getLong("id");
            // Blocked when either map holds a list for this scene; for example, a scene with one
            // target and no policies still gets the error.
            boolean valResult = (policyMap.get(sceneId) != null && !policyMap.isEmpty())
                    || (targetMap.get(sceneId) != null && !targetMap.isEmpty());
            if (valResult) {
                this.addErrorMessage(scene, ResManager.loadKDString("只可删除使用状态为启用且场景下无策略、无指标的场景。", "SceneValidator_0", "hrmp-brm-opplugin"));
            }
        }

    }

    /**
     * 禁用场景相关校验
     * @param sceneIdSet 需要禁用的场景id
     */
    private void validateDisable(Set<Long> sceneIdSet) {
        Map<Long, List<DynamicObject>> policyMap = helper.queryPolicyByScene(sceneIdSet);
        Map<Long, List<DynamicObject>> targetMap = helper.queryTargetByScene(sceneIdSet);
        // Maps each bill primary key to its row so that errors land on the right record; on a
        // duplicate key the later row wins.
        Map<Long, ExtendedDataEntity> rowDataEntityMap = Arrays.stream(this.getDataEntities())
                .collect(Collectors.toMap(data -> (Long) data.getBillPkId(), Function.identity(), (earlier, later) -> later));
        // Policies and targets are checked independently, so a scene with both an enabled policy
        // and an enabled target gets two errors.
        sceneIdSet.forEach(sceneId -> {
            List<DynamicObject> policyCol = policyMap.get(sceneId);
            if (policyCol != null) {
                validateEnablePolicy(sceneId, policyCol, rowDataEntityMap);
            }
            List<DynamicObject> targetCol = targetMap.get(sceneId);
            if (targetCol != null) {
                validateEnableTarget(sceneId, targetCol, rowDataEntityMap);
            }
        });
    }

    /**
     * 当场景下存在未禁用的策略时，不允许禁用场景
     * @param sceneId 场景id
     * @param policyCol 场景下的策略
     * @param rowDataEntityMap 场景id与数据行的映射
     */
    private void validateEnablePolicy(Long sceneId, List<DynamicObject> policyCol, Map<Long, ExtendedDataEntity> rowDataEntityMap) {
        // Stops at the first policy with enable == 1, so a scene gets at most one policy error
        // however many are enabled.
        for (DynamicObject policyDy : policyCol) {
            if (policyDy.getInt("enable") == 1) {
                this.addErrorMessage(rowDataEntityMap.get(sceneId), ResManager.loadKDString("场景下存在未禁用的策略，不允许禁用场景。", "SceneValidator_1", "hrmp-brm-opplugin"));
                return;
            }
        }
    }

    /**
     * 当场景下存在未禁用的指标时，不允许禁用场景
     * @param sceneId  场景id
     * @param targetCol 场景下的指标
     * @param rowDataEntityMap 场景id与数据行的映射
     */
    private void validateEnableTarget(Long sceneId, List<DynamicObject> targetCol, Map<Long, ExtendedDataEntity> rowDataEntityMap) {
        // Same early return as for policies: at most one target error per scene.
        for (DynamicObject targetDy : targetCol) {
            if (targetDy.getInt("enable") == 1) {
                this.addErrorMessage(rowDataEntityMap.get(sceneId), ResManager.loadKDString("场景下存在未禁用的指标，不允许禁用场景。", "SceneValidator_2", "hrmp-brm-opplugin"));
                return;
            }
        }
    }

    /**
     * Unlike the policy and target checks, this reads iseditscene from the scene record itself
     * rather than from a referenced scene, and ignores iseditrule.
     */
    private void validateEditScene(String opKey, ExtendedDataEntity[] extendedDataEntities) {
        if (OP_SET.contains(opKey)) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dyn = extendedDataEntity.getDataEntity();
                if (!dyn.getBoolean("iseditscene")){
                    String errMsg = ResManager.loadKDString("场景“%s”在业务规则管理应用下仅支持查看，如需变更请到对应业务应用页面中操作。","SceneValidator_3","hrmp-brm-opplugin",  dyn.getString("name"));
                    this.addErrorMessage(extendedDataEntity, errMsg);
                }
            }
        }
    }


}
