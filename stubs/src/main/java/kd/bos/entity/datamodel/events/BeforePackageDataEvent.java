// Stand-in for the host platform: raised before a list formats the rows it queried.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforePackageDataEvent extends EventObject {
    private final List<DynamicObject> pageData;

    public BeforePackageDataEvent(Object source, List<DynamicObject> pageData) {
        super(source);
        this.pageData = pageData;
    }

    public List<DynamicObject> getPageData() {
        return pageData;
    }
}
