/*
 * Fetches the policies and targets of a set of scenes in one query each and groups them by scene
 * id, so that the scene checks can look each scene up in the returned map.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @desc:场景服务
 */
public class SceneServiceHelper {

    /**
     * 查询场景下的策略
     * @param sceneIds 场景id
     * @return 场景id与策略的映射
     */
    public Map<Long, List<DynamicObject>> queryPolicyByScene(Set<Long> sceneIds) {
        return queryByScene("brm_policy", sceneIds);
    }

    /**
     * 查询场景下的指标
     * @param sceneIds 场景id
     * @return 场景id与指标的映射
     */
    public Map<Long, List<DynamicObject>> queryTargetByScene(Set<Long> sceneIds) {
        return queryByScene("brm_target", sceneIds);
    }

    private Map<Long, List<DynamicObject>> queryByScene(String entityName, Set<Long> sceneIds) {
        QFilter[] filters = {new QFilter("scene", "in", sceneIds)};
        DynamicObject[] rows = new HRBaseServiceHelper(entityName).query("id,scene.id,enable", filters);
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("scene.id")));
    }
}
