/*
 * Carries no message, so callers can catch it by type apart from other IllegalStateExceptions.
 */
package errors

class UnmatchedStateException : IllegalStateException()
