/*
 * Empty abstract class with no members; it adds no behavior.
 */
package ru.brateria;

public abstract class AbstractPlaceholder {
}
