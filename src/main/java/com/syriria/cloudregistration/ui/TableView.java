/*
 * Shows the stored QR codes in a list filtered by the search text, and lets the user select
 * unregistered codes for registration, swipe a row to show its delete button, long-press to delete
 * every code, and open the scanner or registration screens. createUi feeds the list's touch events
 * to a GestureDetector, so onFling, onSingleTapUp and onLongPress act on the row under the finger.
 * Every data change goes through the application's database and is followed by loadFromDatabase,
 * which rebuilds the adapter from getQrCodes using the current query. The query is saved to shared
 * preferences on pause and restored on resume, so the filter survives leaving the screen.
 */
package com.syriria.cloudregistration.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.ViewSwitcher;

import com.syriria.cloudregistration.CloudRegistrationApp;
import com.syriria.cloudregistration.QrCode;
import com.syriria.cloudregistration.QrCodeDatabase;
import com.syriria.cloudregistration.R;

import java.util.ArrayList;

public class TableView extends CloudView implements GestureDetector.OnGestureListener 
{
    /**
     * Created in createUi, so the list's touch listener must not run before createUi has set it.
     */
    protected GestureDetector detector = null;
    
    /**
     * Four swipe directions, each covering a 90 degree sector of the angle from getAngle.
     */
    public enum Direction
    {
        up,
        down,
        left,
        right;
        
        /**
         * Angles go counter-clockwise from the positive x axis, with half-open bounds: 45 gives
         * up, 135 falls through to left, 315 gives right, and anything from 135 to below 225 gives
         * left. For example, 90 gives up and 200 gives left.
         */
        public static Direction get(double angle) 
        {
            if (inRange(angle, 45, 135)) 
            {
                return Direction.up;
            }
            else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) 
            {
                return Direction.right;
            }
            else if (inRange(angle, 225, 315)) 
            {
                return Direction.down;
            }
            else 
            {
                return Direction.left;
            }
        }

        /**
         * Includes init and excludes end, so neighbouring sectors never overlap.
         */
        private static boolean inRange(double angle, float init, float end) 
        {
            return (angle >= init) && (angle < end);
        }
    }

    @Override
    protected void createUi() 
    {
        // The layout must be set before any findViewById call below, or those calls find nothing.
        setContentView(R.layout.table_view);
        
        addAsAuthenticatedView();
        
        // The activity is both the context and the listener, so this class's gesture callbacks
        // receive the detected gestures.
        detector = new GestureDetector(this, this);

        // Set search action.
        SearchView searchWidget = (SearchView) findViewById(R.id.search);
        // The list is filtered only when a query is submitted, not while the user types.
        searchWidget.setOnQueryTextListener(new SearchListener());
        
        searchWidget.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                Log.d(CloudRegistrationApp.TAG, "TableView onClose");
                // Rebuilds the list from whatever query the widget now holds. Returning false lets
                // the SearchView carry on with its own close handling.
                loadFromDatabase();
                return false;
            }
        });

        // Set the registered serial numbers
        ListView listView = (ListView) findViewById(R.id.listView);
        // Starts empty; resumeUi fills it through loadFromDatabase.
        QrCodeListAdapter adapter = new QrCodeListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) 
            {
                // The detector only watches the events; it does not consume them.
                detector.onTouchEvent(event);
                // Returning false leaves the event to the ListView, so scrolling and normal row
                // handling still work.
                return false;
            }
        });

        Button registerButton = (Button) findViewById(R.id.tableViewRegister);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Registration needs at least one selected code; selections are stored in the
                // database by onSingleTapUp.
                Log.d(CloudRegistrationApp.TAG, "TableView register onClick");

                // Check to see if we have anything to register
                if (((CloudRegistrationApp)getApplication()).getDatabase().getSelectedQrCodes().size() > 0)
                {
                    // Go to the register page
                    Intent intent = new Intent(getActivity(), RegistrationView.class);
                    // RegistrationView is opened without extras and has to read the selected codes
                    // itself.
                    startActivity(intent);
                }
                else
                {
                    // Tell user to select QR Codes
                    popup("Please scan and select a serial number.");
                }
            }
        });

        ImageButton infoButton = (ImageButton) findViewById(R.id.tableViewInfo);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.d(CloudRegistrationApp.TAG, "TableView info onClick");

                // These hints match the gesture handlers below: a horizontal fling toggles a row's
                // delete button, and a long press asks to delete everything.
                popup("Swipe device to delete it locally.\nPress and hold the table to delete all devices locally.\nPress Register to register selected devices.");
            }
        });
    }

    // region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.authenticated_menu, menu);

        // Add custom icon
        MenuItem listMenu = menu.findItem(R.id.action_list);
        // Guards against the menu resource having no list item.
        if (listMenu != null)
        {
            // Marks the list action as the current screen.
            listMenu.setIcon(R.drawable.list_blue);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_scan:
                {
                    // Opens the camera scanner; newly scanned codes show up when this screen
                    // resumes and reloads.
                    Log.d(CloudRegistrationApp.TAG, "TableView scan pressed");
                    // Navigate to the QR Scanning Activity.
                    Intent intent = new Intent(this, GoogleScannerView.class);
                    startActivity(intent);
                }
                break;
            case R.id.action_list:
                {
                    // Already on the list screen, so nothing happens.
                    Log.d(CloudRegistrationApp.TAG, "TableView list pressed");
                    // UI is already here.
                }
                break;
            case R.id.action_logout:
                {
                    Log.d(CloudRegistrationApp.TAG, "TableView logout pressed");
                    ((CloudRegistrationApp)getApplication()).logout();
                    // The application's session is cleared first, then the activity's own logout
                    // runs.
                    logout();
                }
                break;
        }

        // Returns true for every item, including ids not handled here.
        return true;
    }

    // endregion Menu

    // region Resume / Pause

    @Override
    public void resumeUi()
    {
        // Allow only authenticated users here.
        if (((CloudRegistrationApp) getApplication()).getAuthenticationTime() > 0)
        {
            // Preferences are keyed by the service name, and the query is kept under "search";
            // pauseUi writes the same key.
            SharedPreferences prefs = getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
            String query = prefs.getString("search", "");
            Log.d(CloudRegistrationApp.TAG, "onResume search string -> " + query);
            // An empty saved query leaves the widget alone, so the list shows all codes.
            if (query.isEmpty() == false)
            {
                SearchView search = (SearchView) findViewById(R.id.search);
                // false sets the text without submitting it; loadFromDatabase below reads the
                // query straight from the widget.
                search.setQuery(query, false);
                // Expands the widget so the restored filter can be seen.
                search.setIconified(false);
            }
                
            // Runs only when getAuthenticationTime() is above zero; otherwise the list keeps its
            // current contents.
            loadFromDatabase();
        }
    }

    @Override
    public void pauseUi()
    {
        // Save the possible search text for later.
        SharedPreferences pref = getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        SearchView search = (SearchView) findViewById(R.id.search);
        edit.putString("search", search.getQuery().toString());
        // commit writes synchronously, so the query is stored before the activity goes on pausing.
        edit.commit();
    }

    // endregion Resume / Pause

    // region QR Code Interaction

    /**
     * Load from database and show results in the list view.
     */
    protected void loadFromDatabase()
    {
        // Retrieve from database.
        ArrayList<QrCode> qrCodes = getQrCodes();
        
        // Get list view.
        ListView listView = (ListView) findViewById(R.id.listView);
        // Must be the QrCodeListAdapter set in createUi, because its add and clear work on its own
        // list.
        QrCodeListAdapter adapter = (QrCodeListAdapter) listView.getAdapter();
        // Clear all data and re-load.
        adapter.clear();
        
        // A null result gives an empty list rather than an exception.
        for (int i = 0; qrCodes != null && i < qrCodes.size(); i++)
        {
            adapter.add(qrCodes.get(i));
        }
        
        // Update list.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Get QR Codes based off search data.
     * 
     * @return list of QR Codes.
     */
    protected ArrayList<QrCode> getQrCodes()
    {
        // Retrieve search query.
        SearchView searchWidget = (SearchView) findViewById(R.id.search);
        // The filter always comes from the widget, so loadFromDatabase follows whatever the user
        // last typed or restored.
        String query = searchWidget.getQuery().toString();
        Log.d(CloudRegistrationApp.TAG, "TableView getQrCodes search query -> " + query);
        
        QrCodeDatabase database = ((CloudRegistrationApp)getApplication()).getDatabase();
        
        ArrayList<QrCode> qrCodes = null;
        
        // Special hint to show only registered.
        if (!query.isEmpty())
        {
            // Only an exact case-insensitive "reg" or "registered" asks for the registered codes:
            // "Reg" does, while "regis" goes on to the name search.
            if (query.toLowerCase().equals("reg") || query.toLowerCase().equals("registered"))
            {
                qrCodes = database.getAllQrCodesByState(QrCodeDatabase.REGISTERED);
            }
            else
            {
                // Any other text is passed to the database as a name search.
                qrCodes = database.getAllQrCodesByName(query);
            }
        }
        else
        {
            // An empty query returns every stored code.
            qrCodes = database.getAllQrCodes();
        }
        
        return qrCodes;
    }

    // endregion QR Code Interaction

    // region Helpers

    protected class SearchListener implements SearchView.OnQueryTextListener
    {

        @Override
        public boolean onQueryTextChange(String newText)
        {
            Log.d(CloudRegistrationApp.TAG, "TableView.SearchListener onQueryTextChange");
            // Returning false leaves the widget's default handling of typed text in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query)
        {
            Log.d(CloudRegistrationApp.TAG, "TableView.SearchListener onQueryTextSubmit");
            // Hide keyboard.
            SearchView searchWidget = (SearchView) findViewById(R.id.search);
            // Clearing focus hides the soft keyboard before the list reloads.
            searchWidget.clearFocus();
            // Update list of results.
            loadFromDatabase();

            // Returning false lets the SearchView go on with its default submit handling.
            return false;
        }

    }

    // endregion Helpers

    // region GestureDetector.OnGestureListener

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // Gestures are detected through the list's touch listener, not here, so this just defers
        // to the activity.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) 
    {
        // The touch listener ignores the detector's results, so these return values do not decide
        // whether the list gets the events.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) 
    {
        // Either event can be null, and both are needed to measure the swipe.
        if (event1 != null && event2 != null)
        {
            // Get gesture direction.
            Direction direction = getDirection(event1.getX(), event1.getY(), event2.getX(), event2.getY());
            // Vertical flings are ignored so the list can still scroll.
            if (direction == Direction.left || direction == Direction.right)
            {
                boolean slideLeft = direction == Direction.left;

                // Get row info for where the gesture started.
                ListView listView = (ListView) findViewById(R.id.listView);
                // Uses the fling's start point; it gives -1 when the point is not on a row, hence
                // the check below.
                int row = listView.pointToPosition((int) event1.getX(), (int) event1.getY());
                QrCodeListAdapter adapter = (QrCodeListAdapter) listView.getAdapter();
                // The count check guards against a position outside the adapter's current list.
                if (row >= 0 && adapter.getCount() > row)
                {
                    // Retrieve view.
                    View view = listView.getChildAt(row - listView.getFirstVisiblePosition());
                    // Null when the row is not currently laid out on screen.
                    if (view != null)
                    {
                        // Get reference to the view switcher
                        ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.list_switcher);
                        if (slideLeft)
                        {
                            Log.d(CloudRegistrationApp.TAG, "TableView show buttons");
                            // Show the delete button.
                            switcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
                            switcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
                            // A left swipe slides content leftward; a right swipe uses the
                            // mirrored animations and steps the switcher the other way.
                            switcher.showPrevious();
                        }
                        else
                        {
                            Log.d(CloudRegistrationApp.TAG, "TableView show serial");
                            // Show the serial number.
                            switcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
                            switcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right));
                            switcher.showNext();
                        }
                    }
                }
            }
        }

        // The fling is never reported as handled.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) 
    {
        // A long press anywhere on the list raises this confirmation, whether or not it lands on a
        // row.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The delete action is put on the negative button and Cancel on the positive one.
        builder.setMessage("Delete All QR Codes?")
               .setNegativeButton("Delete All", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Delete everything and reload view.
                       ((CloudRegistrationApp)getApplication()).getDatabase().deleteAllQrCodes();
                       // Reloads with the current query, leaving the list empty after the delete.
                       loadFromDatabase();
                   }
               })
               .setPositiveButton("Cancel", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Nothing to do.
                   }
               });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
    {
        // Scroll and show-press are not used; scrolling is left to the ListView.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) 
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) 
    {
        // A tap toggles selection on an unregistered row; taps on registered rows or outside rows
        // do nothing.
        if (event != null)
        {
            // Get row info for where the gesture started.
            ListView listView = (ListView) findViewById(R.id.listView);
            // Same position lookup as onFling: -1 when the tap misses every row.
            int row = listView.pointToPosition((int) event.getX(), (int) event.getY());
            Log.d(CloudRegistrationApp.TAG, "TableView onSingleTapUp row -> " + row);
            QrCodeListAdapter adapter = (QrCodeListAdapter) listView.getAdapter();
            if (row >= 0 && adapter.getCount() > row)
            {
                // Set UI state.
                QrCode qrCode = adapter.getItem(row);
                if (!qrCode.isRegistered())
                {
                    // The in-memory item and the database are changed together, so the register
                    // button's getSelectedQrCodes sees the new selection without a reload.
                    qrCode.setChecked(!qrCode.isChecked());
                    ((CloudRegistrationApp)getApplication()).getDatabase().setQrCodeSelected(qrCode.getSerial(), qrCode.isChecked());
                    // Redraws the rows so the check mark follows the new state.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        return false;
    }

    /**
     * Given two points in the plane p1=(x1, y1) and p2=(x2, y2), this method
     * returns the direction that an arrow pointing from p1 to p2 would have.
     * 
     * @param x1
     *            the x position of the first point
     * @param y1
     *            the y position of the first point
     * @param x2
     *            the x position of the second point
     * @param y2
     *            the y position of the second point
     * @return the direction
     */
    public Direction getDirection(float x1, float y1, float x2, float y2) 
    {
        // Combines getAngle with Direction.get; only left and right are acted on by onFling.
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.get(angle);
    }

    /**
     * Finds the angle between two points in the plane (x1,y1) and (x2, y2) The
     * angle is measured with 0/360 being the X-axis to the right, angles
     * increase counter clockwise.
     * 
     * @param x1
     *            the first x coordinate
     * @param y1
     *            the first y coordinate
     * @param x2
     *            the second x coordinate
     * @param y2
     *            the second y coordinate
     * @return the angle between two points
     */
    public double getAngle(float x1, float y1, float x2, float y2)
    {
        // Screen y grows downward, so y1 - y2 makes an upward move positive. atan2 gives -PI to
        // PI; adding PI and then 180 degrees before taking modulo 360 brings back the atan2 angle
        // in the range 0 to 360. A move straight right gives 0 + PI, so 180 + 180 = 360, which is
        // 0. Straight up gives PI/2 + PI, so 270 + 180 = 450, which is 90.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }

    // endregion GestureDetector.OnGestureListener

    // region Internal Classes

    /**
     *  Custom list item for managing serials and registration status.
     *
     */
    protected class QrCodeListAdapter extends ArrayAdapter
    {
        /**
         * Kept for the inflater lookup in getView.
         */
        protected Context context = null;
        /**
         * The adapter's only data; add, clear, getCount and getItem all use this list instead of
         * the one inside ArrayAdapter.
         */
        protected ArrayList<QrCode> codes = null;

        public QrCodeListAdapter(Context context)
        {
            // The layout id given to the superclass is not used for drawing, since getView
            // inflates rows itself.
            super(context, R.layout.table_item);
            this.context = context;
            codes = new ArrayList<QrCode>();
        }
        
        public void add(QrCode qrCode)
        {
            // Does not notify the list; loadFromDatabase calls notifyDataSetChanged once after all
            // adds.
            codes.add(qrCode);
        }
        
        @Override
        public void clear()
        {
            // Also does not notify, for the same reason as add.
            codes.clear();
        }
        
        @Override
        public int getCount()
        {
            return codes.size();
        }

        @Override
        public long getItemId(int position)
        {
            // An item's id is its current position in codes.
            return position;
        }

        @Override
        public QrCode getItem(int position)
        {
            return codes.get(position);
        }
        
        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * Get view based off position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Create inflator.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is never reused, so each row
            // starts from the layout's defaults.
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.table_item, parent, false);
            // Get text view for array values.
            CheckedTextView textView = (CheckedTextView) linearLayout.findViewById(R.id.checkedTextView);
            // Enable if not registered.
            textView.setEnabled(true);
            // Set color.
            linearLayout.setBackgroundColor(Color.WHITE);

            // Get QR Code data.
            QrCode qrCode = codes.get(position);

            // Delete view.
            Button delete = (Button) linearLayout.findViewById(R.id.deleteListItem);
            // The tag carries the code to the click handler, which can then find it from the
            // button alone.
            delete.setTag(qrCode);
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Get QR Code from button.
                    Button delete = (Button) view;
                    QrCode qrCode = (QrCode) delete.getTag();
                    // Deletes by serial in the database and reloads with the current query, which
                    // rebuilds every row.
                    if (qrCode != null)
                    {
                        Log.d(CloudRegistrationApp.TAG, "TableView onDelete -> " + qrCode.toString());

                        // Delete from database.
                        ((CloudRegistrationApp)getApplication()).getDatabase().deleteQrCode(qrCode.getSerial());

                        // Re-load from database.
                        loadFromDatabase();
                    }
                }
                
            });

            // Show QR Code data.
            String name = qrCode.getName();
            // Codes without a name are shown by their serial.
            if (name.isEmpty())
            {
                name = qrCode.getSerial();
            }

            StringBuilder builder = new StringBuilder();
            builder.append(name);

            // Check to see if the given code is registered.
            if (qrCode.isRegistered())
            {
                // Registered rows get a suffix, a disabled text view and a gray background, and
                // onSingleTapUp will not toggle their selection.
                builder.append(" (Registered)");

                // Disable clicking
                textView.setEnabled(false);
                // Gray out text.
                linearLayout.setBackgroundColor(Color.LTGRAY);
            }

            textView.setText(builder.toString());
            // The check mark comes from the model, so a reload keeps the selections.
            textView.setChecked(qrCode.isChecked());
            // Same tag as the delete button, linking the text view back to its QrCode.
            textView.setTag(qrCode);

            return linearLayout;
        }
    }

    // endregion Internal Classes
}
