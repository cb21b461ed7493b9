package com.syriria.cloudregistration;

public final class Manifest
{
  public static final class permission
  {
      // Permission for receiving cloud-to-device messages
      public static final String C2D_MESSAGE = "com.syriria.extremecloud.permission.C2D_MESSAGE";
  }
}
