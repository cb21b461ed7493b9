/*
 * Drives the TableView list of stored QR codes through Robolectric: showing and filtering rows,
 * keeping the search after a trip to the scanner, tapping to select, swiping to reveal delete,
 * long pressing to delete all, gating the register button, and the swipe direction math. Each list
 * test seeds the app database through openList, which logs in and opens the list. rows reads the
 * visible rows after draining the main looper. tap and swipe send MotionEvent sequences to the
 * ListView itself rather than to a row, so the list's own touch handling decides what happened.
 */
package com.syriria.cloudregistration;

import static com.syriria.cloudregistration.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.ViewSwitcher;

import com.syriria.cloudregistration.ui.GoogleScannerView;
import com.syriria.cloudregistration.ui.RegistrationView;
import com.syriria.cloudregistration.ui.TableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TableTest {

    /** Logs in with these codes stored (the first registered), which opens the list. */
    private static ActivityController<TableView> openList(String... serials) throws Exception {
        app().setAuthenticationSuccessful(USER, PASSWORD, "Cloud");
        for (String serial : serials) {
            app().getDatabase().addQrCode(new QrCode("PROG#:" + serial));
        }
        // Names serials[1] "Lobby", so callers must pass at least two serials or this throws
        // ArrayIndexOutOfBoundsException; that row then shows the name instead of the serial.
        app().getDatabase().setQrCodeName(serials[1], "Lobby");
        // serials[0] is stored as registered, which the tests expect to show as "serial
        // (Registered)" on a disabled row.
        app().getDatabase().setQrCodeRegistered(serials[0]);
        return logInTo(TableView.class);
    }

    private static List<String> rows(TableView table) {
        // Running queued main-thread work first makes list updates, such as search filtering, land
        // before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = table.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the row views laid out, so with a long list this would return
        // the visible rows only.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((CheckedTextView) list.getChildAt(i).findViewById(R.id.checkedTextView)).getText().toString());
        }
        return rows;
    }

    private static CheckedTextView row(TableView table, int index) {
        // index is a child position among the laid-out rows, which matches the adapter position
        // only while the list is scrolled to the top.
        return ((ListView) table.findViewById(R.id.listView)).getChildAt(index).findViewById(R.id.checkedTextView);
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        // obtain takes down time, event time, action, x, y and meta state; recycle hands the event
        // back to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(TableView table, int index) {
        ListView list = table.findViewById(R.id.listView);
        View row = list.getChildAt(index);
        // Targets the row's vertical middle in list coordinates, e.g. a row with top 96 and height
        // 48 gives y = 120; x stays at 40 px.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, now, now, 40, y);
        // UP arrives 50 ms after DOWN, well below the long-press timeout, so the list treats it as
        // a tap.
        touch(list, MotionEvent.ACTION_UP, now, now + 50, 40, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(TableView table, int index, float fromX, float toX) {
        ListView list = table.findViewById(R.id.listView);
        View row = list.getChildAt(index);
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, now, now, fromX, y);
        // A MOVE halfway, e.g. 300 to 160 to 20, gives the list an intermediate position before
        // the UP ends the gesture 20 ms after it began.
        touch(list, MotionEvent.ACTION_MOVE, now, now + 10, (fromX + toX) / 2, y);
        touch(list, MotionEvent.ACTION_UP, now, now + 20, toX, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsCodesAndSearchIsKeptWhenLeft() throws Exception {
        ActivityController<TableView> controller = openList("AP0001", "AP0002", "SW0001");
        TableView table = controller.get();
        // The registered code comes last and AP0002 shows under its name "Lobby".
        assertEquals(List.of("Lobby", "SW0001", "AP0001 (Registered)"), rows(table));
        assertFalse(row(table, 2).isEnabled());
        // Unregistered codes start checked: after row 0 is untapped, the test at 172 expects one
        // selected code left, which is SW0001.
        assertTrue(row(table, 0).isChecked());

        SearchView search = table.findViewById(R.id.search);
        // Submitting the query filters on name ("lob" matches "Lobby" regardless of case), serial
        // ("SW00") and the registered label ("reg").
        search.setQuery("lob", true);
        assertEquals(List.of("Lobby"), rows(table));
        search.setQuery("SW00", true);
        assertEquals(List.of("SW0001"), rows(table));
        search.setQuery("reg", true);
        assertEquals(List.of("AP0001 (Registered)"), rows(table));
        // search_close_btn is the platform SearchView's own close button, so its id is looked up
        // in the android package.
        View close = search.findViewById(table.getResources().getIdentifier("search_close_btn", "id", "android"));
        close.performClick();
        close.performClick();
        assertEquals(3, rows(table).size());

        search.setQuery("registered", true);
        shadowOf(table).clickMenuItem(R.id.action_scan);
        // Pausing and stopping the list before opening the scanner matches the lifecycle it would
        // pass through when another activity comes in front.
        controller.pause().stop();
        GoogleScannerView scanner = open(table, GoogleScannerView.class).get();
        shadowOf(scanner).clickMenuItem(R.id.action_list);
        TableView again = open(scanner, TableView.class).get();
        // The returned list must restore both the query text and the filter it applies.
        assertEquals("registered", ((SearchView) again.findViewById(R.id.search)).getQuery().toString());
        assertEquals(List.of("AP0001 (Registered)"), rows(again));
    }

    @Test
    public void tapSelectsSwipeDeletesAndLongPressDeletesAll() throws Exception {
        TableView table = openList("AP0001", "AP0002", "SW0001").get();
        QrCodeDatabase database = app().getDatabase();

        tap(table, 0);
        assertFalse(row(table, 0).isChecked());
        assertEquals(1, database.getSelectedQrCodes().size());
        assertEquals(QrCodeDatabase.NOT_SELECTED, stateOf("AP0002"));
        tap(table, 0);
        assertTrue(row(table, 0).isChecked());
        // Row 2 is the registered, disabled row, so tapping it leaves AP0001 REGISTERED.
        tap(table, 2);
        assertEquals(QrCodeDatabase.REGISTERED, stateOf("AP0001"));

        // The switcher is taken before the swipes so the same view object is checked after each
        // gesture.
        ViewSwitcher switcher = ((ListView) table.findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.list_switcher);
        // Swiping right to left (300 to 20) reveals the delete view; the reverse swipe at 182
        // brings back the checked text.
        swipe(table, 1, 300, 20);
        assertEquals(R.id.deleteListItem, switcher.getCurrentView().getId());
        swipe(table, 1, 20, 300);
        assertEquals(R.id.checkedTextView, switcher.getCurrentView().getId());
        swipe(table, 1, 300, 20);
        switcher.getCurrentView().performClick();
        assertNull(database.getQrCode("SW0001"));
        assertEquals(List.of("Lobby", "AP0001 (Registered)"), rows(table));

        ListView list = table.findViewById(R.id.listView);
        long now = SystemClock.uptimeMillis();
        // Only a DOWN is sent, then the clock moves 100 ms past the long-press timeout, so the
        // list's long-press handling fires on row 0.
        touch(list, MotionEvent.ACTION_DOWN, now, now, 40, list.getChildAt(0).getTop() + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        AlertDialog dialog = latestDialog();
        assertEquals("Delete All QR Codes?", message(dialog));
        // On this dialog the negative button is the one that deletes, as the following asserts
        // show.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, database.getAllQrCodes().size());
        assertEquals(0, rows(table).size());

        table.findViewById(R.id.tableViewInfo).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Swipe device to delete it locally."));
    }

    private static int stateOf(String serial) {
        // Visits every int from SELECTED to REGISTERED inclusive and returns the first state whose
        // list holds the serial, or -1 when none does.
        for (int state = QrCodeDatabase.SELECTED; state <= QrCodeDatabase.REGISTERED; state++) {
            for (QrCode code : app().getDatabase().getAllQrCodesByState(state)) {
                if (code.getSerial().equals(serial)) {
                    return state;
                }
            }
        }
        return -1;
    }

    @Test
    public void registerOpensRegistrationOnlyWithSelection() throws Exception {
        TableView table = openList("AP0001", "AP0002").get();
        // With AP0001 registered, untapping AP0002 leaves nothing selected, so register shows a
        // toast and starts no activity.
        tap(table, 0);
        table.findViewById(R.id.tableViewRegister).performClick();
        assertEquals("Please scan and select a serial number.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(table).getNextStartedActivity());

        tap(table, 0);
        table.findViewById(R.id.tableViewRegister).performClick();
        open(table, RegistrationView.class);
    }

    @Test
    public void directionOfAngle() {
        // Built directly without an activity lifecycle; only the geometry methods are used.
        TableView table = new TableView();
        assertEquals(TableView.Direction.right, table.getDirection(0, 0, 10, 0));
        // Screen y grows downward, so moving from (0,10) to (0,0) is up, and getAngle at 234 gives
        // 90 degrees for it.
        assertEquals(TableView.Direction.up, table.getDirection(0, 10, 0, 0));
        assertEquals(TableView.Direction.left, table.getDirection(10, 0, 0, 0));
        assertEquals(TableView.Direction.down, table.getDirection(0, 0, 0, 10));
        assertEquals(90.0, table.getAngle(0, 10, 0, 0), 1e-9);
        // Boundary angles go to the sector that starts there: 45 is up, 135 left, 225 down and 315
        // right.
        assertEquals(TableView.Direction.up, TableView.Direction.get(45));
        assertEquals(TableView.Direction.left, TableView.Direction.get(135));
        assertEquals(TableView.Direction.down, TableView.Direction.get(225));
        assertEquals(TableView.Direction.right, TableView.Direction.get(315));
    }
}
