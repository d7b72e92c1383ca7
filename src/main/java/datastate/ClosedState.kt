/*
 * A CacheState subclass whose version is always 0; each instance is a separate object.
 */
package datastate

class ClosedState : CacheState(0)
