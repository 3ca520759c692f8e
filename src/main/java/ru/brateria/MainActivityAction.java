/*
 * Holds one of three MainActivity operations plus its payload as a Runnable so it can be run
 * later: kind 0 resets the composer, 1 shows the display name, any other kind deletes a message.
 */
package ru.brateria;

import org.json.JSONObject;

public final class MainActivityAction implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final JSONObject payload;

  public MainActivityAction(MainActivity activity, JSONObject payload, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.payload = payload;
  }

  @Override public void run() {
    switch (kind) {
      case 0: MainActivity.resetComposer(activity, payload); break;
      case 1: MainActivity.showDisplayName(activity, payload); break;
      default: MainActivity.deleteMessage(activity, payload); break;
    }
  }
}
