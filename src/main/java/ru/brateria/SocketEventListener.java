/*
 * Listens on one WebSocket connection, tagged with the generation it was opened for. Close and
 * failure ask the client to reconnect for that generation. Open resets the attempt counter only if
 * this generation is still current. Each message is parsed as JSON and posted to the main handler
 * as a SocketEventTask.
 */
package ru.brateria;

import android.os.Handler;

import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class SocketEventListener extends WebSocketListener {
	final GroupSocketClient client;
	final int generation;

	public SocketEventListener(GroupSocketClient client, int generation) {
		this.client = client;
		this.generation = generation;
	}

	@Override
	public final void onClosed(WebSocket webSocket, int code, String reason) {
		this.client.scheduleReconnect(this.generation, null);
	}

	@Override
	public final void onFailure(WebSocket webSocket, Throwable error, Response response) {
		this.client.scheduleReconnect(this.generation, response);
	}

	@Override
	public final void onMessage(WebSocket webSocket, String text) {
		// Ignore messages from stale connections or after the client was closed
		if (this.generation != this.client.getGeneration() || this.client.getClosed()) {
			return;
		}
		// Text that fails to parse as a JSON object is dropped without any reply.
		try {
			JSONObject message = new JSONObject(text);
			Handler handler = this.client.getMain();
			int i = this.generation;
			handler.post(new SocketEventTask(this, i, message));
		} catch (Exception ignored) {
		}
	}

	@Override
	public final void onOpen(WebSocket webSocket, Response response) {
		if (this.generation == this.client.getGeneration()) {
			this.client.setAttempts(0);
		}
	}
}
