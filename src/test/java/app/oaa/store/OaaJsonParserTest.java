package app.oaa.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OaaJsonParserTest {

    @Test
    public void pendingSessionRecordsRoundTripAndTheOldestIsEvictedPastFifty() throws Exception {
        OaaJsonParser parser = OaaJsonParser.getInstance();
        String records = "";
        // i runs from 0 to 50 inclusive, giving 51 records, one over the 50 that are kept.
        for (int i = 0; i <= 50; i++) {
            records = parser.addAuthRequestParams(records, "S" + i, new AuthRequestParams("S" + i, "43616665",
                    "020000000001", "GIS", "2026-12-14 09:00:00", "user" + i + "@standin", "pw"), "D1", "00" + i);
            // The sleep gives each record its own creation time, so S0 is plainly the oldest.
            Thread.sleep(2);
        }
        SessionData first = parser.getSessionData(records, "S0");
        assertEquals("user0@standin", first.getAuthRequestParams().getUsername());
        assertEquals("D1", first.getDialerId());
        assertTrue(new JSONObject(records).getJSONObject("S0").getLong("timecreatedinms") > 0);

        // 51 records: the oldest goes
        String trimmed = parser.checkRecordSizeAndUpdate(records);
        assertFalse(new JSONObject(trimmed).has("S0"));
        assertEquals(50, new JSONObject(trimmed).length());
        // null means nothing had to be trimmed, since the 50 left are within the limit.
        assertNull(parser.checkRecordSizeAndUpdate(trimmed));
    }
}
