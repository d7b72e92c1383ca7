/*
 * Declares an empty Node interface, so implementing it requires no members.
 */
package nodes

interface Node
