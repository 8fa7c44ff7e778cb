/*
 * Empty abstract link between MapUtils and MapUtilsExtra, adding no members.
 */
package collections;

abstract class MapUtilsBase extends MapUtilsExtra {
}
