package ai.nreal.analytics_push;

/**
 * Keeps the handler class registered through AnalyticsPushInitializer.preInit and makes a new
 * handler from it on each getPushMessageHandler call.
 */
public class PushMessageHandlerFactory {

    private static Class<? extends IPushMessageHandler> handlerClass;

    public static <E extends IPushMessageHandler> void setMessageHandlerClass(Class<E> tClass) {
        handlerClass = tClass;
    }

    /**
     * The registered class needs a no-argument constructor. Throws RuntimeException if none was
     * registered or it can't be instantiated.
     */
    public static IPushMessageHandler getPushMessageHandler() {
        if (handlerClass == null) {
            throw new RuntimeException("No push message handler class registered");
        }
        try {
            return handlerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
