/*
 * Tests how QrCode parses a scanned text and how it writes its two JSON forms. The text is split
 * into labelled fields by semicolons or new lines, and these fill the serial, model and port
 * addresses. Text without a serial label falls back to the whole text as the serial. toJson and
 * toNetSightJson then write those values, plus a name and location set afterwards, under
 * differently named keys.
 */
package com.syriria.cloudregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    @Test
    public void fieldsSplitBySemicolonsOrNewLines() {
        QrCode semicolons = new QrCode("PROG#:AP0001;DESCRIPTION:AP410C;LAN1:11;LAN2:22;WLAN1:33;WLAN2:44");
        // Each value in the newline form follows a space that the parser trims, so both inputs
        // yield identical values.
        QrCode lines = new QrCode("PROG#: AP0001\nDESCRIPTION: AP410C\nLAN1: 11\nLAN2: 22\nWLAN1: 33\nWLAN2: 44");
        for (QrCode code : new QrCode[]{semicolons, lines}) {
            assertEquals("AP0001", code.getSerial());
            assertEquals("AP410C", code.getModel());
            assertEquals("11", code.getLan1());
            assertEquals("22", code.getLan2());
            assertEquals("33", code.getWlan1());
            assertEquals("44", code.getWlan2());
            assertTrue(code.isChecked());
        }
    }

    @Test
    public void wlanIsNotTakenForLanAndMacIsTheLanAddress() {
        // The MAC value contains colons itself, so a field is split only at its first colon.
        QrCode code = new QrCode("PROG#:AP0001;WLAN1:33;MAC:00:11");
        assertEquals("33", code.getWlan1());
        // LAN1 is not filled from WLAN1; it comes from the MAC field instead.
        assertEquals("00:11", code.getLan1());
        // When a serial label is present, absent fields stay null rather than becoming N/A.
        assertNull(code.getLan2());
        assertNull(code.getModel());
    }

    @Test
    public void codeWithoutSerialFieldIsTheSerialWholeWithModelNA() throws Exception {
        // Without a serial label the whole text becomes the serial, and the model falls back to
        // N/A.
        QrCode code = new QrCode("SOMETHING ELSE");
        assertEquals("SOMETHING ELSE", code.getSerial());
        assertEquals("N/A", code.getModel());
        assertEquals("SOMETHING ELSE", code.toJson().optString("serialNumber"));
    }

    @Test
    public void jsonForms() throws Exception {
        QrCode code = new QrCode("PROG#:AP0001;DESCRIPTION:AP410C");
        code.setName("Lobby");
        code.setLocation("/World/Lobby");
        JSONObject json = code.toJson();
        assertEquals("AP0001", json.getString("serialNumber"));
        assertEquals("Lobby", json.getString("deviceName"));
        assertEquals("AP410C", json.getString("description"));
        // The second form stores the location as sitePath and the name as deviceRole.
        JSONObject netSight = code.toNetSightJson();
        assertEquals("AP0001", netSight.getString("serialNumber"));
        assertEquals("/World/Lobby", netSight.getString("sitePath"));
        assertEquals("Lobby", netSight.getString("deviceRole"));
    }
}
