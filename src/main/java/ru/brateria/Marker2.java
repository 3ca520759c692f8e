/*
 * Declares no members, so implementing it adds no methods.
 */
package ru.brateria;

public interface Marker2 {
}
