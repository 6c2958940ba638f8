/*
 * Choice screen that, after the shared setup and init(), sends the demo button to
 * DemoAccessActivity and the login button to SignInActivity. Each press starts the new screen on
 * top without finishing this one.
 */
package com.caldazo.officecommon.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.caldazo.officecommon.R;

public class DemoOrLoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_or_login);
        // init() needs the layout to be set first, for its toolbar lookup.
        init();

        Button demoButton = findViewById(R.id.demoButton);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(DemoAccessActivity.class);
            }
        });

        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SignInActivity.class);
            }
        });
    }
}
