// Stand-in for the host platform: the base of basedata F7 controllers.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
