package ru.brateria;

/**
 * Type of the listener that receives the media engine's callbacks for one call; it declares no
 * members.
 */
public interface EngineListener {}
