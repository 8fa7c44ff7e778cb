/*
 * Empty abstract root of the MapUtils chain; it declares no members.
 */
package collections;

abstract class MapUtilsExtra {
}
