/*
 * Declares no members; implementers take on no obligations.
 */
package runtime

interface Component
