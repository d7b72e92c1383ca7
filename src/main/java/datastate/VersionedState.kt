/*
 * The only CacheState here whose version comes from the caller, passed straight through.
 */
package datastate

class VersionedState(version: Long) : CacheState(version)
