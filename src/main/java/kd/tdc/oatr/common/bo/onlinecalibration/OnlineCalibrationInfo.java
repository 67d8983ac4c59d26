/*
 * Gathers what the online calibration page needs at start: flags for a required reason, for
 * ascending order and for the pop-up, the menu, custom block icons, calibrated people, the talent
 * map and the board. Unlike the calibration types it holds, this class is not Serializable.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * 在线校准页初始化数据：是否必填原因、菜单、格子图标、已校准人员、人才地图、看板、原因弹窗
 */
public class OnlineCalibrationInfo {
    /**
     * A primitive flag, so false unless set.
     */
    private boolean requireReason;
    private String menu;
    private List<ShowCustomIcon> showCustomIcon;
    /**
     * Only records the requested order; nothing here sorts calibratedPerson.
     */
    private boolean calibratedAscOrder;
    /**
     * Null until set, like the other object fields.
     */
    private CalibratePerson[] calibratedPerson;
    private TalentMapInfo talentMapInfo;
    private CalibrateBoardInfo calibrateBoard;
    /**
     * Decides whether the reason pop-up opens; false unless set.
     */
    private boolean showPopup;

    public boolean isRequireReason() {
        return requireReason;
    }

    public void setRequireReason(boolean requireReason) {
        this.requireReason = requireReason;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public List<ShowCustomIcon> getShowCustomIcon() {
        return showCustomIcon;
    }

    public void setShowCustomIcon(List<ShowCustomIcon> showCustomIcon) {
        this.showCustomIcon = showCustomIcon;
    }

    public boolean isCalibratedAscOrder() {
        return calibratedAscOrder;
    }

    public void setCalibratedAscOrder(boolean calibratedAscOrder) {
        this.calibratedAscOrder = calibratedAscOrder;
    }

    public CalibratePerson[] getCalibratedPerson() {
        return calibratedPerson;
    }

    public void setCalibratedPerson(CalibratePerson[] calibratedPerson) {
        this.calibratedPerson = calibratedPerson;
    }

    public TalentMapInfo getTalentMapInfo() {
        return talentMapInfo;
    }

    public void setTalentMapInfo(TalentMapInfo talentMapInfo) {
        this.talentMapInfo = talentMapInfo;
    }

    public CalibrateBoardInfo getCalibrateBoard() {
        return calibrateBoard;
    }

    public void setCalibrateBoard(CalibrateBoardInfo calibrateBoard) {
        this.calibrateBoard = calibrateBoard;
    }

    public boolean isShowPopup() {
        return showPopup;
    }

    public void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
    }
}
