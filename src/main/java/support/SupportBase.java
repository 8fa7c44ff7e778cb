package support;

/**
 * Empty base of the state classes.
 */
public abstract class SupportBase {
}
