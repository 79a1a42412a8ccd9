/*
 * Builds a NotificationChannel from an id, a display name and an importance level, and holds no
 * state.
 */
package com.zentano.dealtracker;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class NotificationChannelFactory {
  @TargetApi(Build.VERSION_CODES.O)
  public static NotificationChannel create(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
