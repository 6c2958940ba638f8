/*
 * Broadcast receiver that, on any broadcast it is registered for, first makes sure the repeating
 * icon-badge alarm is scheduled and then runs one badge update at once through UpdateIconFlow.
 */
package com.caldazo.officecommon.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldazo.officecommon.iconBadges.IntervalListener;
import com.caldazo.officecommon.operations.UpdateIconFlow;

public class Autostart extends BroadcastReceiver {

  private UpdateIconFlow updateIconFlow;

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // start the interval listener for icon badges
    IntervalListener.ensureAlarm(ctx);

    // begin badge icon update
    this.updateIconFlow  = new UpdateIconFlow(ctx);
    this.updateIconFlow.execute();


  }
}
