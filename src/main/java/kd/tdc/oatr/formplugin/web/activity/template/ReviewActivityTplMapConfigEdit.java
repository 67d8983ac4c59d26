/*
 * Edit plugin for talent-map settings on an activity template, kept as a card entry with one tab
 * per map row. It tracks which row is selected through the base class's recordCurrentClickRow and
 * getCurrentClickRow. Creating new data, adding a row, deleting a row, clicking a row, or a
 * "refreshCurrentMapDim" client callback each end in selectTalentMapTab for the chosen row. Save
 * and submit run beforeSaveAndSubmit first, and a "mapinteract" operation routes its
 * interactAction option to a data update. The template page source type tells the shared base
 * which page it is on.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;
import kd.tdc.oatr.formplugin.web.activity.ReviewTalentMapConfigCommonEdit;

public class ReviewActivityTplMapConfigEdit extends ReviewTalentMapConfigCommonEdit implements RowClickEventListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without this listener, entryRowClick would never be called for clicks on the map card
        // entry.
        CardEntry mapEntry = this.getControl("talentmapentry");
        mapEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // A new template starts with one default map row, which is initialised as the default.
        int defaultTalentMapRow = createNewDefaultTalentMap();
        initNewTalentMapData(defaultTalentMapRow, true);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Tab names are set before the default row's tab is selected, so the selected tab shows
        // its final name.
        setTalentMapTabName();
        int defaultMapRow = getDefaultTalentMapRow();
        selectTalentMapTab(defaultMapRow);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        setInitTalentMapDataChange();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String actionName = e.getName();
        // This callback drops the entry's dimensions, then reselects the recorded row so its tab
        // is redrawn.
        if (actionName.equals("refreshCurrentMapDim")) {
            deleteEntryDimension();
            int clickCurrentRow = this.getCurrentClickRow();
            selectTalentMapTab(clickCurrentRow);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save and submit run beforeSaveAndSubmit, and "mapinteract" is checked separately,
        // so an operation could match neither branch and do nothing extra here.
        if (operateKey.equals("save") || operateKey.equals("submit")) {
            beforeSaveAndSubmit();
        }
        if (HRStringUtils.equals(operateKey, "mapinteract")) {
            OperateOption option = operate.getOption();
            String actionName = option.getVariableValue("interactAction");
            interactAction(actionName);
        }
    }

    private void interactAction(String actionName) {
        if (HRStringUtils.equals(actionName, "actionUpdateTalentMapData")) {
            updateTalentMapEntryData();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        super.afterAddRow(evt);
        EntryProp entryProp = evt.getEntryProp();
        String name = entryProp.getName();
        if (name.equals("talentmapentry")) {
            RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
            // Only the first added row's index is used. Index 0 becomes the default map; for
            // example, a row added at index 2 is set up as non-default, recorded as current and
            // its tab selected.
            int currentRowIndex = rowDataEntities[0].getRowIndex();
            boolean isDefault = (currentRowIndex == 0) ? true : false;
            initNewTalentMapData(currentRowIndex, isDefault);
            this.recordCurrentClickRow(currentRowIndex);
            int clickCurrentRow = this.getCurrentClickRow();
            selectTalentMapTab(clickCurrentRow);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs evt) {
        super.afterDeleteRow(evt);
        EntryProp entryProp = evt.getEntryProp();
        String name = entryProp.getName();
        if (name.equals("talentmapentry")) {
            // After any map row is deleted, selection falls back to the default row rather than
            // keeping the removed one.
            int row = getDefaultTalentMapRow();
            selectTalentMapTab(row);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid) evt.getSource();
        String key = source.getKey();
        if (key.equals("talentmapentry")) {
            int row = evt.getRow();
            int currentClickRow = this.getCurrentClickRow();
            // Clicking the row that is already current does nothing, so the tab is not rebuilt. A
            // row of -1, meaning no row, is replaced by the default row before it is recorded.
            if (row == currentClickRow) {
                return;
            }
            if (row == -1) {
                row = this.getDefaultTalentMapRow();
            }
            this.recordCurrentClickRow(row);
            int clickCurrentRow = this.getCurrentClickRow();
            selectTalentMapTab(clickCurrentRow);
        }
    }

    @Override
    public String getTalentMapSourceType() {
        // Identifies this page as the template source for the shared talent-map logic.
        return TalentMapPageSourceTypeEnum.TEMPLATE.getNumber();
    }
}
