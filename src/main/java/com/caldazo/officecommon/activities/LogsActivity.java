/*
 * Shows this app's own log lines. On each resume it dumps the device log once with logcat and
 * keeps the lines that contain this process ID and either the normal or the error log tag. It
 * strips the tag and renders each kept line as an HTML div in a text view. A read failure shows
 * the exception message instead.
 */
package com.caldazo.officecommon.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.caldazo.officecommon.R;
import com.caldazo.officecommon.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogsActivity extends BaseActivity {
    /**
     * Computed once per class load; lines are matched by plain substring, so any line with these
     * digits anywhere passes this check.
     */
    private static final String processId = Integer.toString(android.os.Process.myPid());

    private TextView logTextField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        init();

        logTextField = findViewById(R.id.log_veiw);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the screen returns to the front, so the view shows the log as of that
        // moment.
        invalidateLogs();

    }

    private void invalidateLogs() {
        try {
            logTextField.setText(Html.fromHtml(readLogs()), TextView.BufferType.SPANNABLE);
        } catch (IOException e) {
            logTextField.setText(e.getMessage());
        }
    }



    private String readLogs() throws IOException {
        StringBuilder builder = new StringBuilder();
        // -d dumps the current buffer and exits, so the read loop below reaches the end of the
        // stream; threadtime puts the PID on each line.
        String[] cmd = new String[]{"logcat", "-d", "-v", "threadtime"};
        Process process = Runtime.getRuntime().exec(cmd);
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        String line;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(processId)) {
                    if (line.contains(Settings.LOG_TAG)) {
                        builder.append("<div>");
                        builder.append(line.replace(Settings.LOG_TAG, ""));
                        builder.append("</div>");
                    } else if (line.contains(Settings.LOG_ERROR_TAG)){
                        builder.append("<div>");
                        builder.append(line.replace(Settings.LOG_ERROR_TAG, ""));
                        builder.append("</div>");
                    }
                }
            }
        } finally {
            // The reader and the logcat process are released even when reading fails.
            bufferedReader.close();
            process.destroy();
        }

        return builder.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating, so this screen gets none of BaseActivity's menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled by init(), closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
