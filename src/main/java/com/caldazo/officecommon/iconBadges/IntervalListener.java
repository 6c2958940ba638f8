/*
 * Schedules an inexact alarm that repeats every fifteen minutes and whose broadcast comes back to
 * this receiver; each delivery starts a new UpdateIconFlow that refreshes the badge.
 */
package com.caldazo.officecommon.iconBadges;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.caldazo.officecommon.operations.UpdateIconFlow;

public class IntervalListener extends BroadcastReceiver {
  private UpdateIconFlow updateIconFlow;

  @Override
  public void onReceive(Context ctx, Intent intent) {
    this.updateIconFlow = new UpdateIconFlow(ctx);
    this.updateIconFlow.execute();
  }

  /**
   * Static, so only the first ensureAlarm call in a process schedules; later calls return without
   * touching AlarmManager.
   */
  private static boolean isStarted = false;

  public static void ensureAlarm(Context ctx) {
    if (!isStarted) {
      isStarted = true;
      AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

      Intent i = new Intent(ctx, IntervalListener.class);
      // On API 31 and above the PendingIntent is made immutable; ELAPSED_REALTIME alarms do not
      // wake a sleeping device.
      PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i,
              ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R) ?
                      PendingIntent.FLAG_IMMUTABLE : 0));

      // start off delayed
      mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
              AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
    }
  }
}
