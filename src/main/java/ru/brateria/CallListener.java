/*
 * Empty marker interface; CallManager casts its listener to CallActivity.
 */
package ru.brateria;

public interface CallListener {
}
