package JALVOMEX.exceptions;

/**
 * Thrown when a distribution is used that is not defined.
 */
public class MissingDistributionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingDistributionException(String message) {
		
		super(message);
		
	}

}
