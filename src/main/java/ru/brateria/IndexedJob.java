package ru.brateria;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Background job that writes a chat attachment of the given group to the document the user chose.
 */
public final class IndexedJob implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Uri target;
    public final String groupId;
    public final JSONObject attachment;

    public IndexedJob(MainActivity activity, Uri target, String groupId, JSONObject attachment, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.groupId = groupId;
        this.attachment = attachment;
    }

    @Override
    public final void run() {
        MainActivity.saveAttachment(this.activity, this.target, this.groupId, this.attachment);
    }
}
