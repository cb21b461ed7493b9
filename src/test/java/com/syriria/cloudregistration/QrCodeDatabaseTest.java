/*
 * Tests QrCodeDatabase through the application object: which rows each session sees, how new codes
 * start, how lists are ordered and how name search filters. The session is set directly with
 * setAuthenticationSuccessful rather than through the login screen. Each test stores rows under
 * one session, then switches sessions and reads them back to see which rows that session reaches.
 */
package com.syriria.cloudregistration;

import static com.syriria.cloudregistration.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QrCodeDatabaseTest {

    /**
     * Maps codes to their serials so that ordered lists can be compared with List.of.
     */
    private static List<String> serials(List<QrCode> codes) {
        List<String> serials = new ArrayList<>();
        for (QrCode code : codes) {
            serials.add(code.getSerial());
        }
        return serials;
    }

    @Test
    public void rowsAreKeptApartByUserAndService() {
        QrCodeDatabase database = app().getDatabase();
        // This mixed-case address and the lowercase one used further down read the same rows, so
        // the user part of the scope ignores case.
        app().setAuthenticationSuccessful("One@Example.com", "p", "Cloud");
        database.addQrCode(new QrCode("PROG#:AP0001"));
        app().setAuthenticationSuccessful("two@example.com", "p", "Cloud");
        // The second user does not see the first user's serial.
        assertNull(database.getQrCode("AP0001"));
        database.addQrCode(new QrCode("PROG#:AP0002"));
        // deleteAllQrCodes removes only the current session's rows: the first user's AP0001 is
        // still there afterwards.
        database.deleteAllQrCodes();
        // With the extra argument, the same address and service see none of the rows stored
        // without it, so that argument is part of the scope too.
        app().setAuthenticationSuccessful("one@example.com", "p", "server.example", "Cloud");
        assertEquals(0, database.getAllQrCodes().size());
        app().setAuthenticationSuccessful("one@example.com", "p", "Cloud");
        assertEquals(List.of("AP0001"), serials(database.getAllQrCodes()));
    }

    @Test
    public void newCodesStartSelectedAndStatesSortSelectedFirstRegisteredLast() {
        QrCodeDatabase database = app().getDatabase();
        app().setAuthenticationSuccessful("one@example.com", "p", "Cloud");
        QrCode unchecked = new QrCode("PROG#:AP0001");
        // The code is built unselected, but the stored row reads back selected, so a new row
        // starts selected whatever flag it carries.
        unchecked.setChecked(false);
        database.addQrCode(unchecked);
        database.addQrCode(new QrCode("PROG#:AP0002"));
        database.addQrCode(new QrCode("PROG#:AP0003"));
        assertTrue(database.getQrCode("AP0001").isChecked());
        database.setQrCodeRegistered("AP0001");
        database.setQrCodeSelected("AP0002", false);
        database.setQrCodeSelected("AP0003", true);
        // Selected AP0003 sorts first, unselected AP0002 next and registered AP0001 last, whatever
        // the order of insertion.
        assertEquals(List.of("AP0003", "AP0002", "AP0001"), serials(database.getAllQrCodes()));
        assertTrue(database.getQrCode("AP0001").isRegistered());
        // The registered code is left out of the selected list even though it was stored selected.
        assertEquals(List.of("AP0003"), serials(database.getSelectedQrCodes()));
        assertEquals(List.of("AP0001"), serials(database.getAllQrCodesByState(QrCodeDatabase.REGISTERED)));
    }

    @Test
    public void searchMatchesPartOfSerialOrName() {
        QrCodeDatabase database = app().getDatabase();
        app().setAuthenticationSuccessful("one@example.com", "p", "Cloud");
        database.addQrCode(new QrCode("PROG#:AP0001"));
        database.addQrCode(new QrCode("PROG#:SW0001"));
        database.setQrCodeName("SW0001", "Lobby switch");
        // Search ignores case and matches part of the name.
        assertEquals(List.of("SW0001"), serials(database.getAllQrCodesByName("lobby")));
        // A part that both serials share returns both rows.
        assertEquals(List.of("AP0001", "SW0001"), serials(database.getAllQrCodesByName("0001")));
        database.deleteQrCode("AP0001");
        assertEquals(0, database.getAllQrCodesByName("AP").size());
    }

    @Test
    public void listsAreNullWhenNobodyIsLoggedIn() {
        QrCodeDatabase database = app().getDatabase();
        // A row added with no one logged in is not seen by the user who logs in afterwards.
        database.addQrCode(new QrCode("PROG#:AP0001"));
        // Every read returns null rather than an empty list while no session exists.
        assertNull(database.getAllQrCodes());
        assertNull(database.getSelectedQrCodes());
        assertNull(database.getAllQrCodesByName("AP"));
        assertNull(database.getQrCode("AP0001"));
        app().setAuthenticationSuccessful("one@example.com", "p", "Cloud");
        assertEquals(0, database.getAllQrCodes().size());
    }
}
