package com.syriria.cloudregistration;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

// Contains global application information such as the username and password, current activity, etc. 
public class CloudRegistrationApp extends Application
{
  // States
  public final static int    INACTIVE_TIME = 15;      // Minutes after which the user is considered to be inactive
  /**
   * Log tag shared by the activities and the application object.
   */
  public final static String TAG           = "CloudRegistrationApp";

  // Data members
  protected long              authenticationTime = 0L;    // Current authentication status and time that the user last authenticated
  /**
   * Written under the write lock in setAuthenticatedView and logout; the other fields here are set
   * and read without it.
   */
  protected AbstractActivity  view               = null;  // Current activity
  protected QrCodeDatabase    db                 = null;  // QR code database
  protected ReentrantReadWriteLock lock          = null;  // Lock
  protected String            username           = null;  // Username and password
  protected String            password           = null;
  protected String            service            = null;  // Name of service or server
  protected String            server             = null;
  protected Object            response           = null;  // Authentication response data

  // Public constructor
  public CloudRegistrationApp()
  {
    // Create the lock
    lock = new ReentrantReadWriteLock();
  }

  /**
   * MultiDex must be installed here, before onCreate, so classes in secondary dex files can load.
   */
  protected void attachBaseContext(Context context)
  {
    super.attachBaseContext(context);
    MultiDex.install(this);
  }

  // Initializes the application
  public void onCreate()
  {
    // Call the superclass
    super.onCreate();

    // Build the database
    db = new QrCodeDatabase(getApplicationContext(), this);
  }
 
  // Sets the current activity the user is using
  public void setAuthenticatedView(AbstractActivity view)
  {
    try
    {
      // The lock is taken inside the try, so a failure in lock() would reach unlock() without
      // holding it.
      this.lock.writeLock().lock(); //*** LOCK 

      // Update the activity
      this.view = view;
      // Each authenticated resume restarts the inactivity window.
      authenticationTime = System.currentTimeMillis();
    }
    finally
    {
      this.lock.writeLock().unlock(); // UNLOCK ***
    }
  }

  // Sets the user as authenticated
  public void setAuthenticationSuccessful(String username, String password, String service)
  {
    // A null server makes getService fall back to the service name.
    setAuthenticationSuccessful(username, password, null, service);
  }

  // Sets the user as authenticated
  public void setAuthenticationSuccessful(String username, String password, String server, String service)
  {
    // Update the user data
    this.username = username;
    this.password = password;
    this.server   = server;
    this.service  = service;
    // A nonzero time is what marks the user as logged in; AbstractActivity treats zero as logged
    // out.
    authenticationTime = System.currentTimeMillis();
  }

  // Return the authenticated data
  public Object getAuthenticatedResponse()
  {
    return response;
  }

  // Set the authenticated data
  public void setAuthenticatedResponse(Object response)
  {
    this.response = response;
  }
  
  //  Returns the current username
  public String getUsername()
  {
    // Lowercased so database rows keyed by username match however the user typed it.
    return (username != null) ? username.toLowerCase() : null;
  }

  // Returns the current password
  public String getPassword()
  {
    return password;
  }

  // Returns the server
  public String getServer()
  {
    return server;
  }

  // Returns the name of the service
  public String getServiceName()
  {
    return service;
  }

  // Returns the server or service name that the REST call will need
  public String getService()
  {
    // The database also uses this value to scope rows, so the same user on another server sees
    // separate codes.
    return (server != null) ? server : service;
  }

  // Returns the most recent authentication time
  public long getAuthenticationTime()
  {
    return authenticationTime;
  }

  // Returns the QR code database
  public QrCodeDatabase getDatabase()
  {
    return db;
  }

  // Logs the user out 
  public void logout()
  {
    // Log the user out
    Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApp forcing a logout");
    try
    {
      lock.writeLock().lock(); //*** LOCK

      // Cache the service that just logged out
      SharedPreferences sp = getSharedPreferences("Common", MODE_PRIVATE);
      if (sp != null)
      {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("Service", service);
        spEditor.commit();
      }

      // Log out
      username = null;
      password = null;
      service  = null;
      view     = null;
      response = null;
      // Zero makes the next authenticated onResume call logout on the activity.
      authenticationTime = 0L;

      // Remove any transient data that we want to clear up between services
      sp = getSharedPreferences("Cloud", MODE_PRIVATE);
      if (sp != null)
      {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.remove("search");
        spEditor.remove("useTorch");
        spEditor.apply();
      }
    }
    finally
    {
      lock.writeLock().unlock(); // UNLOCK ***
    }
  }

  // Called when an activity is resumed
  public void onAppResume()
  {
    // Check if the user is timed out
    if (System.currentTimeMillis() >= authenticationTime + (INACTIVE_TIME * 60 * 1000))
    {
      Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApp forcing a logout due to inactivity");
      logout();
    }
  }

  // Called when an activity is paused
  public void onAppPause()
  {
  }
}
