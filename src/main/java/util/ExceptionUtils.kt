package util

typealias ExceptionUtils = support.ErrorMessages
