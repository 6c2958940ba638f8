/*
 * Shows the demo access layout, with the toolbar and version label set up by init(); its
 * send-email button opens the PIN code confirmation screen on top of this one.
 */
package com.caldazo.officecommon.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.caldazo.officecommon.R;

public class DemoAccessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_access);
        init();

        Button sendEmailButton = findViewById(R.id.send_email_button);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PinCodeConfirmationActivity.class);
            }
        });
    }
}
