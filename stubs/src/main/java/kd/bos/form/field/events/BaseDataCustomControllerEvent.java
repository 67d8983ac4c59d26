// Stand-in for the host platform: raised when a basedata F7 builds its core filter; the controller adds filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addQFilters(List<QFilter> filters) {
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
