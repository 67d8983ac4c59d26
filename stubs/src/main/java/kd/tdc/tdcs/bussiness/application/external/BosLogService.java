// Stand-in for the host platform: the sibling tdcs module's operation log: records the entry in the store (bos_operatelog).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.DataStore;

public final class BosLogService {
    private BosLogService() {
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String formId, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge opDesc) {
        DynamicObject log = EntityMetadataCache.getDataEntityType("bos_operatelog").createInstance();
        log.set("formid", formId);
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        log.set("opdesc", opDesc.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        DataStore.save(log);
    }
}
