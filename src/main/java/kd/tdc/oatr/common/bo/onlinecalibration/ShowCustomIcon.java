/*
 * Holds three independent settings for one grid's custom icon: a show flag, a system grid number
 * and an icon path. Nothing here checks that a path is present when the flag is true.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 格子自定义图标设置
 */
public class ShowCustomIcon implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A new instance shows no custom icon, because this flag stays false until it is set.
     */
    private boolean showCustomIcon;
    private String sysGridNumber;
    private String customIconPath;

    public boolean isShowCustomIcon() {
        return showCustomIcon;
    }

    public void setShowCustomIcon(boolean showCustomIcon) {
        this.showCustomIcon = showCustomIcon;
    }

    public String getSysGridNumber() {
        return sysGridNumber;
    }

    public void setSysGridNumber(String sysGridNumber) {
        this.sysGridNumber = sysGridNumber;
    }

    public String getCustomIconPath() {
        return customIconPath;
    }

    public void setCustomIconPath(String customIconPath) {
        this.customIconPath = customIconPath;
    }
}
