package JALVOMEX.exceptions;

/**
 * Thrown when the model does not make sense.
 */
public class InvalidModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidModelException(String message) {
		
		super(message);
		
	}

}
