/*
 * Empty marker interface with no methods; implementers only gain the type.
 */
package ru.brateria;

public interface PushListener {}
