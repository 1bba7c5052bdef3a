package JALVOMEX.exceptions;

/**
 * Thrown when a distribution is given parameters it cannot take.
 */
public class IllegalParametersException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalParametersException(String message) {
		
		super(message);
		
	}

}
