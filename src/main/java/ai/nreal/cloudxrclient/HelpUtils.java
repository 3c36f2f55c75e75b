/*
 * Sends a broadcast with the action display_switch_2d and the extra display_mode set to 1, through
 * the given context.
 */
package ai.nreal.cloudxrclient;

import android.content.Context;
import android.content.Intent;

public class HelpUtils {
    public static void backTo2D(Context context) {
        Intent broadcastIntent = new Intent("display_switch_2d");
        broadcastIntent.putExtra("display_mode", 1);
        context.sendBroadcast(broadcastIntent);
    }
}
