package comparison;

/**
 * Package-private base with no members of its own; it only places IconUtils in the hierarchy.
 */
abstract class ComparatorsBase extends IconUtils {

}
