package JALVOMEX.exceptions;

/**
 * Thrown when an input file does not follow its format.
 */
public class SyntaxException extends Exception {

	private static final long serialVersionUID = 1L;

	public SyntaxException(String message) {
		
		super(message);
		
	}

}
