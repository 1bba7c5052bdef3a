/*
 * Supplies the Fortran text that lets a generated program use a beta distribution with two
 * parameters, a and b: declaration lines, lines that evaluate its frequency at a point, and lines
 * that fill an array with random draws. Each code method checks how many entries paramList holds
 * before building any lines. Every emitted library call is followed by an ifail test that prints a
 * and b and stops the program.
 */
package JALVOMEX.datastructures;

import JALVOMEX.exceptions.IllegalParametersException;

import java.util.ArrayList;

/**
 * BetaDistribution implements the NAG Fortran Library G01EEF and G05FEF functions for use of a beta distribution.
 * 
 *
 */
public class BetaDistribution extends Distribution {
	
	public BetaDistribution() {
		
		// Allocates two parameter slots; both default to type 1 (decimal), and setParameter can
		// change that later.
		super(2);
		
		parameterType[0] = 1;
		parameterType[1] = 1;
		
	}
		
	public ArrayList<String> getIntroduction() {
		
		ArrayList<String> list = new ArrayList<String>();		
		
		list.add("EXTERNAL G01EEF");
		list.add("EXTERNAL G05FEF");
		
		return list;
		
	}
	
	public ArrayList<String> getFreqCode(String[] paramList) throws IllegalParametersException {

		if (paramList.length != 4) {
			
			throw new IllegalParametersException(
					"Trying to use beta distribution with illegal " +
					"parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>(); 
		list.add("ifail = -1");
		
		// The point x (paramList[2]) is passed first, then a and b; the result goes to the
		// variable named by paramList[3].
		list.add("CALL G01EEF(" +
				paramList[2] + 
				", " +
				paramList[0] + 
				", " + 
				paramList[1] + 
				", 1.0_dp, temp_real, temp_real, " +
				paramList[3] + 
				", ifail)" 
				);

		list.add("IF (ifail /= 0) THEN");
		list.add("WRITE (*, *) 'Error when trying to calculate frequency of " +
				"the beta distribution, parameters: a = ', " + 
				paramList[0] + ", 'b = ', " +
				paramList[1] );
				
		list.add("STOP");
		list.add("END IF");
		
		return list;
		
	}
	
	public ArrayList<String> getGenCode(String[] paramList) throws IllegalParametersException {
		
		if (paramList.length != 3) {
			
			throw new IllegalParametersException(
					"Trying to use beta distribution with illegal " +
					"parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>(); 
		list.add("ifail = 0");
		
		// SIZE of the target array sets how many draws fill it.
		list.add("CALL G05FEF(" + paramList[0] + ", " +
				paramList[1] + ", " + "SIZE(" + paramList[2] + "), " +
				paramList[2] + ", ifail)"
				);
				
		list.add("IF (ifail /= 0) THEN");
		list.add("WRITE (*, *) 'Error when trying to generate random " +
				"numbers from beta distribution, parameters: a = ', " + 
				paramList[0] + ", 'b = ', " +
				paramList[1] );
		list.add("STOP");
		list.add("END IF");
		
		return list;
		
	}

}
