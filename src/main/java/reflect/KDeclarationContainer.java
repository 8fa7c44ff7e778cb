package reflect;

import kotlin.reflect.KAnnotatedElement;

/**
 * Marker combining kotlin's KDeclarationContainer and KAnnotatedElement with no members.
 */
public interface KDeclarationContainer extends kotlin.reflect.KDeclarationContainer, KAnnotatedElement {
}
