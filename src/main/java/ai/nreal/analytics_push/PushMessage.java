package ai.nreal.analytics_push;

/**
 * The parts of a received push message that are handed to the IPushMessageHandler.
 */
public class PushMessage {

    private String messageId;
    private String title;
    private String text;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
