/*
 * Checks that the review activity template list sorts by modifytime, newest first.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.tdc.oatr.HostTestSupport;

public class ReviewActivityTmplListTest extends HostTestSupport {

    @Test
    public void templatesAreListedLatestModifiedFirst() {
        // The rows are saved out of time order, so the expected order new, mid, old (3000, 2000,
        // 1000 ms) can only come from the list's sort.
        save("oatr_reviewactivitytpl", "name", "old", "modifytime", new Date(1000L));
        save("oatr_reviewactivitytpl", "name", "new", "modifytime", new Date(3000L));
        save("oatr_reviewactivitytpl", "name", "mid", "modifytime", new Date(2000L));

        assertEquals(Arrays.asList("new", "mid", "old"), openList("oatr_reviewactivitytpl")
                .getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList()));
    }
}
