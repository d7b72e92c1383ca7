/*
 * Declares no members; it only names a type.
 */
package service

interface ClientConfig
