/*
 * Package-private abstract base extending SupportBase, declaring no members of its own.
 */
package state;

import support.SupportBase;

abstract class StateBase extends SupportBase {

}
