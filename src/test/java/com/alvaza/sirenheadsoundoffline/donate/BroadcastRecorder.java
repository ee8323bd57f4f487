package com.alvaza.sirenheadsoundoffline.donate;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Records the local broadcasts of the given actions, as a client of the app would receive them.
 */
class BroadcastRecorder extends BroadcastReceiver {
  private final List<Intent> intents = new ArrayList<Intent>();

  BroadcastRecorder(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    this.intents.add(intent);
  }

  /**
   * Delivers what is queued, then lists the actions received so far without the package prefix.
   */
  List<String> actions() {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> actions = new ArrayList<String>();
    for (Intent intent : this.intents) {
      actions.add(intent.getAction().substring("com.alvaza.sirenheadsoundoffline.donate.".length()));
    }
    return actions;
  }

  Intent last() {
    actions();
    return this.intents.get(this.intents.size() - 1);
  }

  void close() {
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
  }
}
