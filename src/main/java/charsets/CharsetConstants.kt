package charsets

typealias CharsetConstants = text.CharsetConstants
