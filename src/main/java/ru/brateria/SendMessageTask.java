package ru.brateria;

/**
 * Background send of a message with its pending files: uploads them, then queues the message.
 */
public final class SendMessageTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;
    public final String clientMessageId;
    public final String replyTo;

    public SendMessageTask(MainActivity activity, String text, String clientMessageId, String replyTo, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.clientMessageId = clientMessageId;
        this.replyTo = replyTo;
    }

    @Override
    public final void run() {
        // Every kind sends the same way; the text, client message id and reply target go to
        // sendMessage as given.
        MainActivity.sendMessage(this.activity, this.text, this.clientMessageId, this.replyTo);
    }
}
