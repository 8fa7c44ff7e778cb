/*
 * Empty package-private abstract class; it declares no members to inherit.
 */
package collections;

abstract class PlatformHelpers {
}
