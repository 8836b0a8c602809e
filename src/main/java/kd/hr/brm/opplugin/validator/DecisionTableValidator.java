/*
 * Validates decision table records before they are turned into rules. For each record with a
 * body, every row must fill each result column of the head and at least one condition column;
 * each fault is reported on the record with its 1-based row number.
 */
package kd.hr.brm.opplugin.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc:决策表校验器
 */
public class DecisionTableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject decisionTableDy = extendedDataEntity.getDataEntity();
            if (!HRStringUtils.isNotEmpty(decisionTableDy.getString("tablebody"))) {
                continue;
            }
            JSONArray head = JSON.parseArray(decisionTableDy.getString("tablehead"));
            JSONArray body = JSON.parseArray(decisionTableDy.getString("tablebody"));
            for (int i = 0; i < body.size(); i++) {
                JSONObject row = body.getJSONObject(i);
                boolean hasCondition = false;
                boolean resultFilled = true;
                for (int j = 0; j < head.size(); j++) {
                    JSONObject column = head.getJSONObject(j);
                    boolean filled = HRStringUtils.isNotEmpty(row.getString(column.getString("key")));
                    if (HRStringUtils.equals(column.getString("type"), "condition")) {
                        hasCondition |= filled;
                    } else {
                        resultFilled &= filled;
                    }
                }
                if (!resultFilled) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("决策表第%s行的结果不能为空。", "DecisionTableValidator_0", "hrmp-brm-opplugin", i + 1));
                }
                if (!hasCondition) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("决策表第%s行至少需要填写一个条件。", "DecisionTableValidator_1", "hrmp-brm-opplugin", i + 1));
                }
            }
        }
    }
}
