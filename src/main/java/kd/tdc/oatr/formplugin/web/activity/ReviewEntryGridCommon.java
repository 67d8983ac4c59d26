/*
 * Default helpers for form plugins that work on an entry grid looked up by key on a view. They
 * read the selected row indexes, show a tip notification when the selection does not fit what the
 * caller needs, turn indexes into the grid's entry data objects, and collect "fbasedataid_id"
 * values from multi-value base data fields. The checking methods build on getSelectRows, and the
 * data methods index the grid's entry data array by row number.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 分录集合控件行选择常用方法
 */
public interface ReviewEntryGridCommon {


    /**
     * 批量选中行，获取选中行，如果没选中行给出提示
     *
     * @param formView  页面
     * @param entryKey 分录Key
     */
    default int[] checkSelectAndGet(IFormView formView,String entryKey) {
        int[] selectRows = getSelectRows(formView,entryKey);

        if (selectRows == null || selectRows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReviewEntryGridCommon_1", "tdc-oatr-formplugin", new Object[0]));

            // Callers get an empty array rather than null, so after the tip has been shown a
            // length check is enough.
            return new int[0];
        }


        return selectRows;
    }

    /**
     * 获取选中的行
     *
     * @param formView  页面
     * @param entryKey 分录Key
     */
    default int[] getSelectRows(IFormView formView,String entryKey) {
        EntryGrid entry = formView.getControl(entryKey);
        int[] selectRows = entry.getSelectRows();
        // A null selection from the grid is turned into an empty array, so the methods built on
        // this one can test length without a null check.
        if (selectRows == null) {
            return new int[0];
        }
        return selectRows;
    }

    /**
     * 选中单行数据，获取选中单行，如果没有选中或选中多行，给出提示
     *
     * @param formView  页面
     * @param entryKey 分录Key
     */

    default int[] checkSelectSingleAndGet(IFormView formView,String entryKey) {
        int[] selectRows = checkSelectAndGet(formView, entryKey);
        // With no rows selected the tip was already shown in checkSelectAndGet and an empty array
        // comes back; two or more rows get the single-row tip and also return empty, so only a
        // selection of exactly one row is returned.
        if (selectRows.length > 1) {
            formView.showTipNotification(ResManager.loadKDString("一次只能操作一条数据。", "ReviewEntryGridCommon_0", "tdc-oatr-formplugin", new Object[0]));
            return new int[0];
        }
        return selectRows;
    }

    /**
     * 获取选择行的DO
     *
     * @param formView  页面
     * @param entryKey 分录Key
     * @return 动态实体数组
     */

    default DynamicObject[] getSelectRowDO(IFormView formView,String entryKey) {
        EntryGrid entryGrid = formView.getControl(entryKey);
        int[] selectRows = getSelectRows(formView,entryKey);
        if (selectRows.length == 0) {
            return new DynamicObject[0];
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // Selected indexes are positions in the grid's entry data array, so each must lie
            // within the bounds of getDataEntitys().
            DynamicObject entryRow = entryGrid.getEntryData().getDataEntitys()[selectRow];
            dynamicObjectList.add(entryRow);
        }
        return dynamicObjectList.toArray(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * 获取所有的行的DO
     *
     * @param formView  页面
     * @param entryKey 分录Key
     * @return 动态对象
     */
    default DynamicObject[] getEntryRow(IFormView formView,String entryKey) {
        EntryGrid entryGrid = formView.getControl(entryKey);
        return entryGrid.getEntryData().getDataEntitys();
    }

    /**
     * 获取行分录多值基础资料的所有Id
     *
     * @param formView  页面
     * @param entryKey 分录标识
     * @param property  基础资料 标识
     */

    default Object[] getAlreadySelectMultiBaseData(IFormView formView, String entryKey, String property) {
        DynamicObject[] dynamicObjects = getSelectRowDO(formView, entryKey);
        // The collections of all selected rows are flattened, null elements are skipped and each
        // element's "fbasedataid_id" is read; e.g. two rows holding 2 and 1 values give 3 ids,
        // duplicates kept.
        return Arrays.stream(dynamicObjects)
                .map(dy -> dy.getDynamicObjectCollection(property))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(dy -> dy.get("fbasedataid_id"))
                .toArray();
    }

    /**
     * 获取指定行多值基础资料的所有Id
     *
     * @param formView  页面
     * @param entryKey 分录Key
     * @param property  基础资料
     * @return 基础资料所有的ID
     */

    default Object[] getCurrRowMultiBaseData(IFormView formView, String entryKey, String property,int row) {
        EntryGrid entryGrid = formView.getControl(entryKey);
        // row must be a valid index into the entry data; the ids of that row's values come back in
        // collection order.
        DynamicObject entryRow = entryGrid.getEntryData().getDataEntitys()[row];
        return entryRow.getDynamicObjectCollection(property).stream()
                .map(dy -> dy.get("fbasedataid_id"))
                .toArray();
    }

    /**
     * 获取分录指定行的数据
     *
     * @param formView  页面
     * @param entryKey 分录标识
     * @param row       行
     */

    default DynamicObject getRowData(IFormView formView, String entryKey,int row) {
        EntryGrid entryGrid = formView.getControl(entryKey);
        return entryGrid.getEntryData().getDataEntitys()[row];
    }

}
