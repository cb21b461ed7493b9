/*
 * Ties an activity to the Cloud service name, which names its preferences file, and sends the
 * login action to LoginView.
 */
package com.syriria.cloudregistration.ui;

import android.content.Intent;

import com.syriria.cloudregistration.AbstractActivity;

public class CloudView extends AbstractActivity {

    public static final String SERVICE = "Cloud";

    @Override
    protected void showLoginView() {
        startActivity(new Intent(this, LoginView.class));
    }

    @Override
    public String getServiceName() {
        return SERVICE;
    }
}
