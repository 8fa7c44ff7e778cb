package reflect;

import reflect.a_2;
import reflect.d_2;

/**
 * Marker combining d_2 and a_2 with no members.
 */
public interface KDeclarationContainer extends d_2, a_2 {
}
