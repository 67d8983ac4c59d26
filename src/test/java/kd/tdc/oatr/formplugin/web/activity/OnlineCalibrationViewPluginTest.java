/*
 * Checks that the calibration board opens in card view with the list hidden, and that updateMenu
 * events from the custom control switch currentView in the page cache and the list's visibility.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mvc.list.ListView;

public class OnlineCalibrationViewPluginTest extends OnlineCalibrationFixture {
    @Test
    public void boardOpensInCardViewAndSwitchesToTheListAndBack() {
        session("B", "B");
        person("001", "01-1", "", "");
        ListView board = openBoard("edit");

        assertEquals("cardview", board.getPageCache().get("currentView"));
        assertFalse(board.getVisible("billlistap"));

        // Switching to the list only requests a refresh callback. The rows appear once that
        // callback runs, here one row for the one person.
        board.customEvent("customcontrolap", "updateMenu", "{\"menu\":\"list\"}");
        assertEquals("listview", board.getPageCache().get("currentView"));
        assertTrue(board.getVisible("billlistap"));
        assertTrue(board.getClientCallBacks().contains("refresh"));
        board.clientCallBack("refresh");
        assertEquals(1, board.getRows().size());

        board.customEvent("customcontrolap", "updateMenu", "{\"menu\":\"card\"}");
        assertEquals("cardview", board.getPageCache().get("currentView"));
        assertFalse(board.getVisible("billlistap"));
    }
}
