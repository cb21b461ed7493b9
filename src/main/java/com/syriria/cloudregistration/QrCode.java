package com.syriria.cloudregistration;

import org.json.JSONException;
import org.json.JSONObject;

// QR code helper class
public class QrCode
{
  // Data members
  protected String code       = null;  // The code string from the QR code
  protected String serial     = null;  // Extreme device serial number
  protected String model      = null;  // Extreme device model
  protected String lan1       = null;  // Extreme device LAN address 1
  protected String lan2       = null;  // Extreme device LAN address 2
  protected String wlan1      = null;  // Extreme device WLAN address 1
  protected String wlan2      = null;  // Extreme device WLAN address 2
  protected String name       = null;  // Device name
  protected String location   = null;  // Device location
  protected boolean checked    = false;  // Checked status
  protected boolean registered = false;  // Flag to mark whether the device is registered already
  protected boolean delete     = false;  // Delete flag

  // Public constructor
  public QrCode(String code)
  {
    // Fields are separated by ";" when any is present, otherwise by newlines.
    String[] lines;

    // Cache the code
    this.code = code;

    // Extract the fields we need
    if (code.contains(";"))
      lines = code.split(";");
    else
      lines = code.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      // Get the field
      String line = lines[i].trim();

      // Check if we have a field of interest
      if (line.contains("PROG#:"))
        this.serial = line.substring(6).trim();
      else if (line.contains("DESCRIPTION:"))
        this.model = line.substring(12).trim();
      else if (line.contains("WLAN1:"))
        this.wlan1 = line.substring(6).trim();
      else if (line.contains("WLAN2:"))
        this.wlan2 = line.substring(6).trim();
      else if (line.contains("LAN1:"))
        this.lan1 = line.substring(5).trim();
      else if (line.contains("LAN2:"))
        this.lan2 = line.substring(5).trim();
      else if (line.contains("MAC:"))
        this.lan1 = line.substring(4).trim();
    }

    // Check if we do not have a serial number
    if (this.serial == null)
    {
      // Use the whole string as the serial number
      this.serial = code;
      if (this.model == null)
        this.model = "N/A";
    }

    // Update the flag
    this.checked = true;
  }

  // Returns the QR code 
  public String getCode()
  {
    return this.code;
  }

  // Returns the serial number
  public String getSerial()
  {
    return this.serial;
  }

  // Returns the model
  public String getModel()
  {
    return this.model;
  }

  // Returns the LAN1 address
  public String getLan1()
  {
    return this.lan1;
  }

  // Returns the LAN2 address
  public String getLan2()
  {
    return this.lan2;
  }

  // Returns the WLAN1 address
  public String getWlan1()
  {
    return this.wlan1;
  }

  // Returns the WLAN2 address
  public String getWlan2()
  {
    return this.wlan2;
  }

  // Returns the device name
  public String getName()
  {
    return this.name;
  }

  // Sets the device name
  public void setName(String name)
  {
    this.name = name;
  }

  // Returns the device location
  public String getLocation()
  {
    return this.location;
  }

  // Sets the device location
  public void setLocation(String location)
  {
    this.location = location;
  }

  // Returns the checked flag
  public boolean isChecked()
  {
    return this.checked;
  }

  // Sets the checked flag to true if the item is selected
  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }

  // Returns true if this device is already registered
  public boolean isRegistered()
  {
    return this.registered;
  }

  // IF the value is true, marks the item as registered
  public void setIsRegistered(boolean registered)
  {
    this.registered = registered;
  }

  // Returns the JSON object of the QR code
  public JSONObject toJson() throws JSONException
  {
    // Create the JSON object
    JSONObject json = new JSONObject();
    json.put("serialNumber", getSerial());
    json.put("deviceName", getName());
    // The model comes from DESCRIPTION, or is "N/A" when no serial field was found.
    json.put("description", getModel());

    // All done
    return json;
  }

  // Returns the JSON object to use for NetSight registrations
  public JSONObject toNetSightJson() throws JSONException
  {
    // Create the JSON object
    JSONObject json = new JSONObject();
    json.put("serialNumber", getSerial());
    json.put("sitePath", getLocation());
    // NetSight gets the device name as deviceRole and the location as sitePath.
    json.put("deviceRole", getName());

    // All done
    return json;
  }

  // Returns a printable string with all the QR code information
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("Serial: ");
    builder.append(getSerial());
    builder.append(", Name: ");
    builder.append(getName());
    builder.append(", WLAN1: ");
    builder.append(getWlan1());
    builder.append(", WLAN2: ");
    builder.append(getWlan2());
    builder.append(", LAN1: ");
    builder.append(getLan1());
    builder.append(", LAN2: ");
    builder.append(getLan2());
    builder.append(", Model: ");
    builder.append(getModel());
    builder.append(", Location: ");
    builder.append(getLocation());
    return builder.toString();
  }
}
