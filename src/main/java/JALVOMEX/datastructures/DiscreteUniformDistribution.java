/*
 * Produces Fortran for a discrete uniform distribution over the integers from a to b, with both
 * bounds integer by default.
 */
package JALVOMEX.datastructures;

import JALVOMEX.exceptions.IllegalParametersException;

import java.util.ArrayList;

/**
 * DiscreteUniformDistribution implements the 
 * NAG Fortran Library G05DYF function for discrete uniform distributions.
 * 
 *
 */
public class DiscreteUniformDistribution extends Distribution  {

	public DiscreteUniformDistribution() {
		
		super(2);
		
		parameterType[0] = 0;
		parameterType[1] = 0;
			
	}
	
	public ArrayList<String> getIntroduction() {
		
		ArrayList<String> list = new ArrayList<String>();		
		
		// INTEGER overrides Fortran's implicit real typing for this G-named function, so its
		// result is treated as an integer.
		list.add("INTEGER G05DYF");
		list.add("EXTERNAL G05DYF");
		
		return list;
		
	}
	
	public ArrayList<String> getFreqCode(String[] paramList) throws IllegalParametersException {
		
		if (paramList.length != 4) {
			
			throw new IllegalParametersException(
					"Trying to use discrete uniform distribution " +
					"with illegal parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>(); 
		
		list.add("IF (" + paramList[2] + " < " + paramList[0] + " .OR. " +
				paramList[2] + " > " + paramList[1] + ") THEN");
		
		list.add(paramList[3] + " = 0");
		list.add("ELSE");
		
		// Converting to REAL keeps the division out of integer arithmetic; a = 1 and b = 6 give 6
		// values and 1.0 / 6.0 for any x in range.
		list.add(paramList[3] + " = 1.0 / (REAL(" +
				paramList[1] + ") - (REAL(" + paramList[0] + ")) + 1.0)");
		
		list.add("END IF");
				
		return list;
		
	}

	public ArrayList<String> getGenCode(String[] paramList) throws IllegalParametersException {
		
		if (paramList.length != 3) {
			
			throw new IllegalParametersException(
					"Trying to use discrete uniform distribution " +
					"with illegal parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>(); 
		
		// Unlike the continuous case, values are drawn one element at a time, with k running from
		// 1 to the array's SIZE.
		list.add("DO k=1, SIZE(" + paramList[2] + ")");
		
		list.add(paramList[2] + "(k) = G05DYF(" + paramList[0] + 
				", " +
				paramList[1] + ")");
		
		list.add("END DO");
		
		return list;		
		
	}

}
