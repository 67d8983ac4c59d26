// Stand-in for the host platform: an entry grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected int[] selectRows = new int[0];
    protected final List<kd.bos.entity.list.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.list.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The rows the grid shows (all of them: the stand-in does not page). */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /**
     * The host renders the grid: per row, each operation column the metadata names ("operationcolumns":
     * {column: [operation keys]}) gets its items, formatted by the package listeners.
     */
    public List<java.util.Map<String, Object>> packageData() {
        com.alibaba.fastjson.JSONObject spec = ((kd.bos.mvc.form.FormView) view).getMeta().getControlSpec(key);
        com.alibaba.fastjson.JSONObject columns = spec == null ? null : spec.getJSONObject("operationcolumns");
        List<java.util.Map<String, Object>> rows = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : view.getModel().getEntryEntity(key)) {
            java.util.Map<String, Object> cells = new java.util.LinkedHashMap<>();
            if (columns != null) {
                for (String column : columns.keySet()) {
                    List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                    columns.getJSONArray(column).toJavaList(String.class)
                            .forEach(item -> items.add(new kd.bos.form.operatecol.OperationColItem(item)));
                    kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                            new OperationColumn(column), row, items);
                    for (kd.bos.entity.list.events.PackageDataListener listener : new ArrayList<>(packageDataListeners)) {
                        listener.packageData(cell);
                    }
                    cells.put(column, cell.getFormatValue());
                }
            }
            rows.add(cells);
        }
        return rows;
    }

    protected final List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    protected final java.util.Set<Integer> lockedRows = new java.util.TreeSet<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A user's click on a row's link cell: raises hyperLinkClick on the listeners. */
    public void clickHyperLink(int row, String fieldName) {
        kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row);
        for (kd.bos.form.events.HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    public void setRowLock(Boolean lock, int[] rows) {
        for (int row : rows) {
            if (Boolean.TRUE.equals(lock)) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    /** The rows locked against editing. */
    public java.util.Set<Integer> getLockedRows() {
        return lockedRows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects a row; the browser answers a selection made by code with a row click. */
    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows;
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
        fireRowClick(focusRow);
    }

    /** A user's click on a row: selects it and raises entryRowClick. */
    public void rowClick(int row) {
        selectRows(row);
    }

    private void fireRowClick(int row) {
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
