/*
 * Starts the app by initializing the shared manager with the application context, preparing
 * storyboards, then presenting the main storyboard from this activity, in that order.
 */
package com.briveto.manager.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.briveto.manager.BMManager;
import com.briveto.manager.nav.Navigation;
import com.briveto.manager.nav.Storyboard;

/**
 * The launcher. It sets up the SDK and the manager, then presents the main storyboard, whose first
 * scene is Login. It stays under Login; a screen started without a scene comes back here.
 */
public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BMManager.shared().init(getApplicationContext());
        // Storyboard.initialize runs before createMain on the next line, so the main storyboard is
        // built only after setup.
        Storyboard.initialize();
        Navigation.presentStoryboard(Storyboard.createMain(), this);
    }
}
