package oracle.pgx.api.admin.internal;

/**
 * Base of the InternalControl implementations.
 */
public abstract class AbstractControl implements InternalControl {
}
