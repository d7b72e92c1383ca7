/*
 * An empty class with no state or members.
 */
package functions

class FunctionRegistry
