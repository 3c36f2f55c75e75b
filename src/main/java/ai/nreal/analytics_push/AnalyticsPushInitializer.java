/*
 * Static entry point that hands each startup step to one shared IInit implementation. preInit also
 * records the push message handler class with PushMessageHandlerFactory.
 */
package ai.nreal.analytics_push;

import android.content.Context;

public class AnalyticsPushInitializer {


    private static final String TAG = AnalyticsPushInitializer.class.getSimpleName();

    /**
     * Set once when the class loads; every static method below delegates to this object.
     */
    private static IInit init = new InitImpl();

    private AnalyticsPushInitializer(){}

    /**
     * @param context 上下文
     */
    public static <E extends IPushMessageHandler> void preInit(final Context context, Class<E> tClass) {
        init.preInit(context);
        PushMessageHandlerFactory.setMessageHandlerClass(tClass);
    }

    public static void initAnalytics(Context context){
        init.initAnalytics(context);
    }

    public static void initCloudMessage(Context context){
        init.initCloudMessage(context);
    }
}
