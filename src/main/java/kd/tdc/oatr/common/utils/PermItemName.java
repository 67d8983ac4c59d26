/*
 * Two permission item names. Each is localized through ResManager on every getName call, from its
 * default text and resource key.
 */
package kd.tdc.oatr.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限项名称
 */
public enum PermItemName {
    QUERY("查询", "PermItemName_0"),
    MODIFY("修改", "PermItemName_1");

    private final String name;
    private final String resKey;

    PermItemName(String name, String resKey) {
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tdc-oatr-common");
    }
}
