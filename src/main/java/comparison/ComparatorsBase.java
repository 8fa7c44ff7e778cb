package comparison;

/**
 * Package-private base with no members of its own.
 */
abstract class ComparatorsBase {

}
