/*
 * Declares no members; implementing it adds no obligations.
 */
package futures

interface ListenerNode
