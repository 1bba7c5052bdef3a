package JALVOMEX.exceptions;

/**
 * Thrown when a distribution or function is not fully specified.
 */
public class MissingFunctionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingFunctionException(String message) {
		
		super(message);
		
	}

}
