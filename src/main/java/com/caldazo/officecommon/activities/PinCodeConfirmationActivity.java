/*
 * Screen that shows the PIN code confirmation layout, with the toolbar and version label set up by
 * init(), and has no behavior of its own.
 */
package com.caldazo.officecommon.activities;

import android.os.Bundle;

import com.caldazo.officecommon.R;

public class PinCodeConfirmationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code_confirmation);
        init();
    }
}
