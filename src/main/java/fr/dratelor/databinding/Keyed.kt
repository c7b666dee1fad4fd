/*
 * Declares a contract for any type that exposes a read-only key of type K.
 */
package fr.dratelor.databinding

interface Keyed<K> {
    val key: K
}
