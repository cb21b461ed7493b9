package com.syriria.cloudregistration;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

// Base class referenced by all activities
public abstract class AbstractActivity extends AppCompatActivity
{
  /**
   * Set true only in onResume after a successful authentication check and cleared in onPause, so
   * it tracks whether this screen is foreground and logged in.
   */
  protected boolean isActive = false;
  /**
   * Only activities that call addAsAuthenticatedView get the inactivity timeout and the logout
   * check on resume.
   */
  protected boolean isAuthenticatedView = false;

  // Cleans up before returning to the login view. Subclasses may override this method.
  public void cleanUp()
  {
  }

  // Returns the activity object
  public AppCompatActivity getActivity()
  {
    return this;
  }

  // Returns true if the activity is active
  public boolean isActive()
  {
    return this.isActive;
  }

  // Creates the activity
  protected void onCreate(Bundle savedInstanceState)
  {
    // Call the superclass
    super.onCreate(savedInstanceState);

    /// Set up the UI
    createUi();
  }

  // Restores the UI
  public void onResume()
  {
    // Call the superclass
    super.onResume();

    // Set up the UI
    resumeUi();

    // Check if we are authenticated
    if (this.isAuthenticatedView)
    {
      // Get the application object
      CloudRegistrationApp app = (CloudRegistrationApp)getApplication();

      // Notify the app that the user has interacted with the screen
      app.onAppResume();

      // Check if we are authorized
      if (app.getAuthenticationTime() > 0)
      {
        // Update the app info
        app.setAuthenticatedView(this);

        // Update the UI status
        this.isActive = true;
      }
      else
        logout();
    }
  }

  // Called from onResume(). Subclasses may override this method.
  protected void resumeUi()
  {
  }

  // Cleans up the UI
  public void onPause()
  {
    // Call the superclass
    super.onPause();

    // Shutdown the UI
    pauseUi();

    // Update the UI status
    this.isActive = false;

    // Check if we are authenticated
    if (this.isAuthenticatedView)
    {
      // Get the application object
      CloudRegistrationApp app = (CloudRegistrationApp)getApplication();

      // Notify the app that the activity has been paused
      app.onAppPause();
    }
  }

  // Shuts down the UI. Subclasses may override this method.
  protected void pauseUi()
  {
  }

  // Creates the UI. Subclasses may override this method.
  protected void createUi()
  {
  }

  // Returns to the login screen
  public void logout()
  {
    // Log the user out
    Log.d(CloudRegistrationApp.TAG, "AbstractActivity logout");
    // Subclass cleanup runs before the login view is shown, so it can still reach state tied to
    // this screen.
    cleanUp();
    // Does not clear the application's credentials; that happens in CloudRegistrationApp.logout,
    // which onAppResume calls on timeout.
    showLoginView();
  }

  // Closes the current view and return to the login view
  protected abstract void showLoginView();

  // Show popup message
  public void popup(String message)
  {
    popup(message, Toast.LENGTH_SHORT);
  }

  // Show popup message
  public void popup(String message, int duration)
  {
    // Show the popup message
    Toast.makeText(getApplicationContext(), message, duration).show();
  }

  // Marks this activity as requiring an authenticated user
  protected void addAsAuthenticatedView()
  {
    // Call this before onResume runs, typically from createUi, or the first resume skips the
    // authentication check.
    this.isAuthenticatedView = true;
  }

  // Returns the name of the service
  protected String getServiceName()
  {
    // Returns the plain service name, not the server; REST calls use
    // CloudRegistrationApp.getService instead.
    return ((CloudRegistrationApp)getApplication()).getServiceName();
  }
}
