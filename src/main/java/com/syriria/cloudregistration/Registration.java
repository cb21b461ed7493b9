/*
 * Holds two untyped lists, one of successes and one of failures; each setter stores the list
 * reference given and each getter returns it unchanged.
 */
package com.syriria.cloudregistration;

import java.util.ArrayList;

public class Registration
{
  /**
   * Both lists stay null until their setter runs, so callers must handle null.
   */
  protected ArrayList success = null;
  protected ArrayList failed = null;

  public ArrayList getSuccess()
  {
    return success;
  }

  public void setSuccess(ArrayList success)
  {
    this.success = success;
  }

  public ArrayList getFailed()
  {
    return failed;
  }

  public void setFailed(ArrayList failed)
  {
    this.failed = failed;
  }
}
