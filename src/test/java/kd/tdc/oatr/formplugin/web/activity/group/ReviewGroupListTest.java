/*
 * Checks that the group list orders rows by descending sortnum, and breaks ties between equal
 * sortnum values by ascending number.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.HostTestSupport;

public class ReviewGroupListTest extends HostTestSupport {
    @Test
    public void groupsAreListedByHigherSortNumberThenNumber() {
        // G2 and G1 share sortnum 1 and are saved out of order, so only the number tie-break can
        // put G1 ahead of G2.
        save("oatr_reviewgroup", "number", "G2", "sortnum", 1);
        save("oatr_reviewgroup", "number", "G3", "sortnum", 5);
        save("oatr_reviewgroup", "number", "G1", "sortnum", 1);

        ListView list = openList("oatr_reviewgroup");

        assertEquals(Arrays.asList("G3", "G1", "G2"),
                list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }
}
