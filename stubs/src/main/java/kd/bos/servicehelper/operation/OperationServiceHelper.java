// Stand-in for the host platform: runs an operation's host type (declared in the entity's metadata) on rows of the store.
package kd.bos.servicehelper.operation;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.FormMeta;
import kd.bos.orm.DataStore;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * The option argument is ignored here and no operation plug-ins or validators run, whereas the
     * platform applies both before the operation changes any row.
     */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objects, OperateOption option) {
        JSONObject definition = FormMeta.get(entity).getOperation(operateKey);
        String type = definition.getString("type");
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            switch (type) {
                case "delete":
                    DataStore.delete(FormMeta.get(entity).getEntityNumber(), object.getPkValue());
                    break;
                case "save":
                    break;
                case "submit":
                    setStatus(object, definition, "B");
                    break;
                case "audit":
                    setStatus(object, definition, "C");
                    break;
                case "enable":
                    object.set("enable", "1");
                    break;
                case "disable":
                    object.set("enable", "0");
                    break;
                case "status":
                    List<String> from = definition.containsKey("from") ? definition.getJSONArray("from").toJavaList(String.class) : null;
                    String field = definition.getString("field");
                    if (from != null && !from.contains(object.getString(field))) {
                        result.addError(object.getPkValue() + ": " + field + "=" + object.getString(field));
                        continue;
                    }
                    object.set(field, definition.getString("value"));
                    break;
                default:
                    continue;
            }
            if (!"delete".equals(type)) {
                if (object.containsProperty("modifytime")) {
                    object.set("modifytime", new Date());
                }
                DataStore.save(object);
            }
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    /** Runs the operation on the stored rows with these pks. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        java.util.List<DynamicObject> objects = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = DataStore.load(FormMeta.get(entity).getEntityNumber(), pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return executeOperate(operateKey, entity, objects.toArray(new DynamicObject[0]), option);
    }

    private static void setStatus(DynamicObject object, JSONObject definition, String value) {
        String field = definition.containsKey("field") ? definition.getString("field")
                : object.containsProperty("billstatus") ? "billstatus" : "status";
        if (object.containsProperty(field)) {
            object.set(field, definition.containsKey("value") ? definition.getString("value") : value);
        }
    }
}
