package functions

/** Supplies a value on each call. */
typealias Provider<T> = () -> T
