// Stand-in for the host platform: raised after a search in a list's filter container, with the filter values by kind ("fastfilter", ...).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.searchClickEvent = new SearchClickEvent(source, filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The search the user ran. */
    public static class SearchClickEvent extends EventObject {
        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
            super(source);
            this.filterValues = filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }
    }
}
