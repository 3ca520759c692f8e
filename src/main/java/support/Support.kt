/*
 * Gives handles.HandleMap the second name UniffiHandleMap in this package.
 */
package support

typealias UniffiHandleMap<T> = handles.HandleMap<T>
