/*
 * Checked exception whose message explains why a storage migration step failed.
 */
package storage;

public class MigrationException extends Exception
{
	public MigrationException(final String message)
	{
		super(message);
	}
}
