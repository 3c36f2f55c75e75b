package ai.nreal.analytics_push.push;

/**
 * Listener for Fcm message events.
 */
public interface OnMessageReceivedListener {
}
