package ru.brateria;

/**
 * Receives a group socket's events; SocketEventTask hands them to the MainActivityCallback
 * behind it.
 */
public interface GroupSocketListener {
}
