/*
 * Thrown on protocol and connection failures, carrying a user-facing message.
 */
package ru.dorlavo.installer

class SdbException(message: String) : Exception(message)
