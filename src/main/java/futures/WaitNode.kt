/*
 * Declares no members; it only names a type.
 */
package futures

interface WaitNode
