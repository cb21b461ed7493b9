package com.syriria.cloudregistration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

// Stores the QR codes previously scanned 
public class QrCodeDatabase extends SQLiteOpenHelper
{
  // QR Code states
  public final static int    SELECTED     = 0;
  /**
   * Lists are sorted by state ascending, so selected codes come first and registered codes come
   * last.
   */
  public final static int    NOT_SELECTED = 1;
  public final static int    REGISTERED   = 2;
  protected final static String DATABASE_NAME = "CloudRegistration.db";

  protected CloudRegistrationApp app = null;  // Application data 

  // Public constructor
  public QrCodeDatabase(Context context, CloudRegistrationApp app)
  {
    // Build the database
    super(context, DATABASE_NAME, null, 1);
    this.app = app;
  }

  // Creates the first QR code database
  public void onCreate(SQLiteDatabase db)
  {
    // Create the database
    db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(key CHAR(255), username CHAR(255), value TEXT, model CHAR(50), state INT, name CHAR(255), type CHAR(255), location CHAR(255), otherData1 CHAR(255), otherData2 CHAR(255), otherData3 CHAR(255));");
  }

  // Upgrades the database to a newer version
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }

  // Returns a QR code that is scanned previously
  public QrCode getQrCode(String serial)
  {
    // Returns null when no one is logged in or nothing matches.
    QrCode qrCode = null;
    String username = this.app.getUsername();
    String service  = this.app.getService();
    if ((username != null) && (service != null))
    {
      // Check if the QR code exists
      SQLiteDatabase db = this.getReadableDatabase();
      // Rows are scoped by serial, username and service; only the first match is used.
      Cursor c = db.rawQuery("SELECT value, state, name, location FROM qrcode WHERE key=? AND username=? and type=?;", new String[] {serial, username, service});
      c.moveToFirst();
      if (!c.isAfterLast())
      {
        // Build the QR code
        String val = c.getString(c.getColumnIndex("value"));
        // The object is rebuilt from the stored raw text, so model and addresses are parsed again
        // rather than read from the columns.
        qrCode = new QrCode(val);

        // Update the state of the QR code
        int state = c.getInt(c.getColumnIndex("state"));
        if (state != SELECTED)
        {
          // Update the flag then check for registered
          qrCode.setChecked(false);
          if (state == REGISTERED)
            qrCode.setIsRegistered(true);
        }

        // Update the other fields
        qrCode.setName(c.getString(c.getColumnIndex("name")));
        qrCode.setLocation(c.getString(c.getColumnIndex("location")));
      }
      c.close();
    }

    // Return the QR code object
    return qrCode;
  }

  // Adds a QR code to the database
  public void addQrCode(QrCode qrCode)
  {
    String username = this.app.getUsername();
    String service  = this.app.getService();
    // Writes are silently skipped while logged out.
    if ((username != null) && (service != null))
    {
      // Add the QR code to the database
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("key", qrCode.getSerial());
      values.put("username", username);
      values.put("type", service);
      values.put("value", qrCode.getCode());
      String val = qrCode.getModel();
      if (val == null)
        val = "";
      values.put("model", val);
      // A new row always starts SELECTED, whatever the code's checked flag is.
      values.put("state", SELECTED);  // New codes start out selected
      val = qrCode.getName();
      if (val == null)
        val = "";
      values.put("name", val);
      val = qrCode.getLocation();
      if (val == null)
        val = "";
      values.put("location", val);
      // Insert failures are not reported; insert returns -1 and the value is ignored.
      db.insert("qrcode", null, values);
    }
  }

  // Marks a QR code as selected or not selected
  public void setQrCodeSelected(String serial, boolean selected)
  {
    // Update the database
    setQrCodeState(serial, selected ? SELECTED :  NOT_SELECTED);
  }

  // Marks a QR code as registered
  public void setQrCodeRegistered(String serial)
  {
    // Update the database
    setQrCodeState(serial, REGISTERED);
  }

  // Sets the QR code state
  public void setQrCodeState(String serial, int state)
  {
    String username = this.app.getUsername();
    String service  = this.app.getService();
    if ((username != null) && (service != null))
    {
      // Update the QR code state in the database
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("state", state);
      // Updates every matching row, including duplicates; zero rows changed is not reported.
      db.update("qrcode", values, "key=? AND username=? AND type=?", new String[] {serial, username, service});
    }
  }

  // Sets the device name for the QR code 
  public void setQrCodeName(String serial, String name)
  {
    String username = this.app.getUsername();
    String service  = this.app.getService();
    if ((username != null) && (service != null))
    {
      // Update the QR code name in the database
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("name", name);
      db.update("qrcode", values, "key=? AND username=? AND type=?", new String[] {serial, username, service});
    }
  }

  // Sets the device location for the QR code 
  public void setQrCodeLocation(String serial, String location)
  {
    String username = this.app.getUsername();
    String service  = this.app.getService();
    if ((username != null) && (service != null))
    {
      // Update the QR code location in the database
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("location", location);
      db.update("qrcode", values, "key=? AND username=? AND type=?", new String[] {serial, username, service});
    }
  }

  // Deletes a QR code from the database
  public void deleteQrCode(String serial)
  {
    String username = this.app.getUsername();
    String service  = this.app.getService();
    if ((username != null) && (service != null))
    {
      // Delete the code from the database
      SQLiteDatabase db = this.getWritableDatabase();
      db.delete("qrcode", "key=? AND username=? AND type=?", new String[] {serial, username, service});
    }
  }

  // Deletes all QR codes from the database
  public void deleteAllQrCodes()
  {
    String username = this.app.getUsername();
    String service  = this.app.getService();
    if ((username != null) && (service != null))
    {
      // Delete the codes from the database
      SQLiteDatabase db = this.getWritableDatabase();
      // Clears only the current user's rows for the current service.
      db.delete("qrcode", "username=? AND type=?", new String[] {username, service});
    }
  }

  // Returns a list of all QR codes
  public ArrayList<QrCode> getAllQrCodes()
  {
    // Null, not an empty list, when logged out; callers must check for it.
    ArrayList<QrCode> qrCodes = null;
    String username = this.app.getUsername();
    String service  = this.app.getService();
    if ((username != null) && (service != null))
    {
      qrCodes = new ArrayList<QrCode>();

      // Get all the records in the database
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor c = db.rawQuery("SELECT value, state, name, location FROM qrcode WHERE username=? and type=? ORDER BY state ASC;", new String[] {username, service});
      for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext())
      {
        // Update the list of QR codes
        String val = c.getString(c.getColumnIndex("value"));
        QrCode qrCode = new QrCode(val);

        // Update the state of the QR code
        int state = c.getInt(c.getColumnIndex("state"));
        if (state != SELECTED)
        {
          // Update the flag then check for registered
          qrCode.setChecked(false);
          if (state == REGISTERED)
            qrCode.setIsRegistered(true);
        }

        // Update the other fields
        qrCode.setName(c.getString(c.getColumnIndex("name")));
        qrCode.setLocation(c.getString(c.getColumnIndex("location")));
        qrCodes.add(qrCode);
      }
      c.close();
    }

    return qrCodes;
  }

  // Returns a list of all selected QR codes
  public ArrayList<QrCode> getSelectedQrCodes()
  {
    return getAllQrCodesByState(SELECTED);
  }

  // Returns a list of all QR codes by checked state
  public ArrayList<QrCode> getAllQrCodesByState(int state)
  {
    ArrayList<QrCode> qrCodes = null;
    String username = this.app.getUsername();
    String service = this.app.getService();
    if ((username != null) && (service != null))
    {
      qrCodes = new ArrayList<QrCode>();

      // Get all the records in the database
      SQLiteDatabase db = getReadableDatabase();
      // The state is bound as text; SQLite's INT column affinity still compares it as a number.
      Cursor c = db.rawQuery("SELECT value, state, name, location FROM qrcode WHERE state=? AND username=? and type=?;", new String[] {Integer.toString(state), username, service});
      for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext())
      {
        // Update the list of QR codes
        String val = c.getString(c.getColumnIndex("value"));
        QrCode qrCode = new QrCode(val);

        // Update the state of the QR code
        int qrCodeState = c.getInt(c.getColumnIndex("state"));
        if (qrCodeState != SELECTED)
        {
          // Update the flag then check for registered
          qrCode.setChecked(false);
          if (qrCodeState == REGISTERED)
            qrCode.setIsRegistered(true);
        }

        // Update the other fields
        qrCode.setName(c.getString(c.getColumnIndex("name")));
        qrCode.setLocation(c.getString(c.getColumnIndex("location")));
        qrCodes.add(qrCode);
      }
      c.close();
    }

    return qrCodes;
  }

  // Returns a list of all QR codes whose serial number or device name matches
  public ArrayList<QrCode> getAllQrCodesByName(String name)
  {
    ArrayList<QrCode> qrCodes = null;
    String username = this.app.getUsername();
    String service = this.app.getService();
    if ((username != null) && (service != null))
    {
      qrCodes = new ArrayList<QrCode>();

      // Get all the records in the database
      SQLiteDatabase db = this.getReadableDatabase();
      // name is wrapped in % for a substring match; a % or _ inside name also acts as a wildcard,
      // and LIKE ignores ASCII case.
      Cursor c = db.rawQuery("SELECT value, state, name, location FROM qrcode WHERE (key LIKE ? OR name LIKE ?) AND username=? and type=? ORDER BY state ASC;", new String[] {"%"+name+"%", "%"+name+"%", username, service});
      for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext())
      {
        // Update the list of QR codes
        String val = c.getString(c.getColumnIndex("value"));
        QrCode qrCode = new QrCode(val);

        // Update the state of the QR code
        int state = c.getInt(c.getColumnIndex("state"));
        if (state != SELECTED)
        {
          // Update the flag then check for registered
          qrCode.setChecked(false);
          if (state == REGISTERED)
            qrCode.setIsRegistered(true);
        }

        // Update the other fields
        qrCode.setName(c.getString(c.getColumnIndex("name")));
        qrCode.setLocation(c.getString(c.getColumnIndex("location")));
        qrCodes.add(qrCode);
      }
      c.close();
    }

    return qrCodes;
  }
}
