package ru.brateria;

/**
 * Interface with no members.
 */
public interface Marker {}
