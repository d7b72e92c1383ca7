/*
 * Another CacheState with version fixed at 0; it adds no fields or behavior.
 */
package datastate

class FailedState : CacheState(0)
