// Stand-in of the host platform: runs one plug-in on the records of an input file, as the host does on an operation.
package kd.bos.host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationRunner {

    /** Prints the errors, then the tables and the published messages. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        List<String> errors = run(Files.readString(Path.of(args[0])));
        errors.forEach(out::println);
        if (errors.isEmpty()) {
            out.println("no errors");
        }
        JSONObject state = new JSONObject();
        state.put("tables", HRBaseServiceHelper.getTables());
        state.put("messages", MessageQueue.getPublished());
        out.println(JSON.toJSONString(state, SerializerFeature.PrettyFormat));
    }

    /** Runs the input's plug-in and returns its errors; the store and the queue keep what it did. */
    public static List<String> run(String json) throws ReflectiveOperationException {
        JSONObject input = JSON.parseObject(json);
        HRBaseServiceHelper.loadTables(input.getJSONObject("tables"));
        MessageQueue.getPublished().clear();
        String operation = input.getString("operation");
        JSONArray records = input.getJSONArray("records");
        Object plugin = Class.forName(input.getString("plugin")).getDeclaredConstructor().newInstance();
        if (plugin instanceof AbstractValidator) {
            return validate((AbstractValidator) plugin, operation, load(input.getString("entity"), records));
        }
        HRDataBaseOp op = (HRDataBaseOp) plugin;
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        op.onPreparePropertys(prepareArgs);
        prepareArgs.getFieldKeys().add("id");
        for (int i = 0; i < records.size(); i++) {
            records.getJSONObject(i).keySet().retainAll(prepareArgs.getFieldKeys());
        }
        DynamicObject[] dataEntities = load(input.getString("entity"), records);
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        op.onAddValidators(validatorArgs);
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            errors.addAll(validate(validator, operation, dataEntities));
        }
        if (errors.isEmpty()) {
            op.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
            op.afterExecuteOperationTransaction(new AfterOperationArgs());
        }
        return errors;
    }

    /** Wraps each record, marked as from the database when the entity's table holds its id. */
    private static DynamicObject[] load(String entity, JSONArray records) {
        DynamicObject[] dataEntities = new DynamicObject[records.size()];
        for (int i = 0; i < records.size(); i++) {
            dataEntities[i] = new DynamicObject(records.getJSONObject(i));
            QFilter[] filters = {new QFilter("id", "=", dataEntities[i].getLong("id"))};
            boolean stored = new HRBaseServiceHelper(entity).query("id", filters).length > 0;
            dataEntities[i].getDataEntityState().setFromDatabase(stored);
        }
        return dataEntities;
    }

    private static List<String> validate(AbstractValidator validator, String operation, DynamicObject[] dataEntities) {
        ExtendedDataEntity[] extendedDataEntities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extendedDataEntities[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        validator.initialize(operation, extendedDataEntities);
        validator.validate();
        return validator.getErrors();
    }
}
