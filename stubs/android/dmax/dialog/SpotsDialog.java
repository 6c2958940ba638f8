// Stand-in for the dmax "SpotsDialog" library, which no registry here serves: a loading dialog
// that shows its message, with only the members the app calls.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class SpotsDialog extends AlertDialog {

    private SpotsDialog(Context context, int message) {
        super(context);
        setMessage(context.getString(message));
        setCancelable(false);
    }

    public static class Builder {
        private Context context;
        private int message;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = message;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(context, message);
        }
    }
}
