package JALVOMEX.exceptions;

/**
 * Thrown when the proposal of a variable is not valid.
 */
public class InvalidProposalException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidProposalException(String message) {
		
		super(message);
		
	}

}
