/*
 * Sort direction; asc maps to ASCENDING, and a missing direction maps to DESCENDING.
 */
package stages

enum class SortDirection { ASCENDING, DESCENDING }
