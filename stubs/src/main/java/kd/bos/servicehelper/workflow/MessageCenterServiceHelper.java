// Stand-in for the host platform: the message centre: records each message, one row per receiver, in the store (bos_message).
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        Long id = null;
        for (Long userId : message.getUserIds()) {
            DynamicObject row = EntityMetadataCache.getDataEntityType("bos_message").createInstance();
            row.set("title", message.getTitle());
            row.set("content", message.getContent());
            row.set("user", userId);
            row.set("entitynumber", message.getEntityNumber());
            row.set("bizdataid", message.getBizDataId());
            id = DataStore.save(row);
        }
        return id;
    }
}
