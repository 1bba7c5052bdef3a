/*
 * Produces Fortran for a continuous uniform distribution on [a, b], with both bounds decimal by
 * default.
 */
package JALVOMEX.datastructures;

import JALVOMEX.exceptions.IllegalParametersException;

import java.util.ArrayList;

/**
 * ContinuousUniformDistribution implements the 
 * NAG Fortran Library G05FAF function for continuous uniform distributions.
 * 
 *
 */
public class ContinuousUniformDistribution extends Distribution  {

	public ContinuousUniformDistribution() {
		
		super(2);
		
		parameterType[0] = 1;
		parameterType[1] = 1;
			
	}
	
	public ArrayList<String> getIntroduction() {
		
		ArrayList<String> list = new ArrayList<String>();		
		
		list.add("EXTERNAL G05FAF");
		
		return list;
		
	}
	
	public ArrayList<String> getFreqCode(String[] paramList) throws IllegalParametersException {
		
		if (paramList.length != 4) {
			
			throw new IllegalParametersException(
					"Trying to use continuous uniform distribution " +
					"with illegal parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>(); 
		
		// Density is 0 outside [a, b] and 1/(b - a) inside; with a = 2 and b = 6, x = 3 gives 0.25
		// and x = 7 gives 0.
		list.add("IF (" + paramList[2] + " < " + paramList[0] + " .OR. " +
				paramList[2] + " > " + paramList[1] + ") THEN");
		
		list.add(paramList[3] + " = 0");
		list.add("ELSE");
		
		// a is wrapped in parentheses so that a negative literal such as -1 yields b - (-1) rather
		// than b - -1.
		list.add(paramList[3] + " = 1.0 / (" +
				paramList[1] + " - (" + paramList[0] + "))");
		
		list.add("END IF");
		
		return list;
		
	}

	public ArrayList<String> getGenCode(String[] paramList) throws IllegalParametersException {
		
		if (paramList.length != 3) {
			
			throw new IllegalParametersException(
					"Trying to use continuous uniform distribution " +
					"with illegal parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>(); 
		
		// A single call fills the whole array, with SIZE giving the count; unlike the other
		// distributions here, no ifail check follows.
		list.add("CALL G05FAF(" + paramList[0] + ", " +
				paramList[1] + ", " + "SIZE(" + 
				paramList[2] + "), " +
				paramList[2] + ")"
				);
				
		return list;
		
	}

}
