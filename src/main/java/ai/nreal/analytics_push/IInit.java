/*
 * Three startup hooks, invoked through AnalyticsPushInitializer's static methods.
 */
package ai.nreal.analytics_push;

import android.content.Context;

public interface IInit {
    void preInit(Context context);
    void initAnalytics(Context context);
    void initCloudMessage(Context context);
}
