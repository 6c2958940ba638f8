package com.caldazo.officecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.caldazo.officecommon.activities.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTest {

    @Test
    public void launcherIntentShowsTheConnectForm() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity activity = Robolectric.<StartActivity>buildActivity(StartActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_form).getVisibility());
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.sign_in_button)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString().endsWith("7.04"));
    }
}
