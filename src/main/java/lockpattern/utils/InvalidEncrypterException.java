package lockpattern.utils;

/**
 * Thrown when the encrypterClass setting names a class that cannot be made into an Encrypter.
 */
public class InvalidEncrypterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no message argument. The fixed text states both conditions an encrypter class must
	 * meet.
	 */
	public InvalidEncrypterException() {
		super("The encrypter class must implement lockpattern.utils.Encrypter and have a public no-argument constructor");
	}
}
