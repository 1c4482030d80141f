package unnamed;

public final class Message {
    /** Message type. */
    public int type;

    /** Message title. */
    public String title;

    /** Message body. */
    public String body;

    /** Message author. */
    public String author;

    /** Message timestamp. */
    public long timestamp;

    /** Specifies whether message must be highlighted. */
    public boolean highlighted = false;

    /** Tells whether this message has attached files. */
    public boolean hasAttachment;

    /** Defines if this message is rendered expanded. */
    public boolean expanded;

    public int savedHeight = -1;

    public String messageId;

    /**
     * Creates a new message instance.
     * @param type    message type
     * @param title   message title
     * @param author  message author
     * @param body    message body
     */
    public Message(int type, String title, String author, String body) {
        this.type = type;
        this.title = title;
        this.body = body;
        this.author = author;

        timestamp = TimeUtil.currentTime();

        if(type >= 10)
            highlighted = true;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        if(this.type == 2)
            result.append("[").append(TimeUtil.formatHourMinute(this.timestamp)).append("] ");

        result.append(this.body);
        return result.toString();
    }

    public String getPlainText() {
        StringBuffer sb = new StringBuffer(this.toString());
        for(int i = 0; i < sb.length(); ) {
            if(sb.charAt(i) < 3) {
                sb.deleteCharAt(i);
                continue;
            }
            i++;
        }

        return sb.toString();
    }

    /**
     * Indicates whether message is outgoing.
     *
     * @return true, if message is outgoing, false - otherwise
     */
    public boolean isOutgoing() {
        return (type == 2);
    }
}
