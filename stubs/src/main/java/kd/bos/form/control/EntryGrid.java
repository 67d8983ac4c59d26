// Stand-in for the host platform: an entry grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected int[] selectRows = new int[0];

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
