/*
 * Marker object whose equality is its identity, since equals is not overridden.
 */
package marker;

/**
 * 以名称区分的标记对象，只按引用比较。
 */
public final class StateMarker {
    private final String name;

    public StateMarker(String name) {
        this.name = name;
    }
}
