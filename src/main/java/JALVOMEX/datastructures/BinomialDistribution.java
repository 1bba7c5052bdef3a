/*
 * Emits Fortran for a binomial distribution whose first parameter, n, defaults to integer and
 * whose second, p, defaults to decimal. The frequency lines make one library call with n, p and
 * the point x. The generation lines build a reference table sized from n and p, then fill each
 * element of the target array from that table in a loop.
 */
package JALVOMEX.datastructures;

import JALVOMEX.exceptions.IllegalParametersException;

import java.util.ArrayList;

/**
 * Binomial distribution using the NAG routines G05EYF, G05EDF and G01BJF.
 *
 */
public class BinomialDistribution extends Distribution {

	public BinomialDistribution() {
		
		super(2);
		
		parameterType[0] = 0;
		parameterType[1] = 1;
		
	}
	
	public ArrayList<String> getIntroduction() {
		
		ArrayList<String> list = new ArrayList<String>();		
		
		// Declared INTEGER because Fortran's implicit typing would otherwise make a name starting
		// with G real.
		list.add("INTEGER G05EYF");
		list.add("EXTERNAL G05EYF");
		list.add("EXTERNAL G05EDF");
		list.add("EXTERNAL G01BJF");
		
		return list;
		
	}

	public ArrayList<String> getFreqCode(String[] paramList) throws IllegalParametersException {

		if (paramList.length != 4) {
			
			throw new IllegalParametersException(
					"Trying to use binomial distribution with illegal " +
					"parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>();
		// Prints to the console each time frequency code is built, while the generator runs, not
		// in the generated program.
		System.out.println("Using binomial distribution");
		list.add("ifail=0");
		
		list.add("CALL G01BJF(" +
				paramList[0] + 
				", " +
				paramList[1] + 
				", " + 
				paramList[2] + 
				", temp_real, temp_real, " +
				paramList[3] + 
				", ifail)"
				);
				
		list.add("IF (ifail /= 0) THEN");
		list.add("WRITE (*, *) 'Error when trying to calculate frequency of " +
				"the binomial distribution, parameters: n = ',"+ 
				paramList[0] + ", 'p = '," +
				paramList[1] );
		list.add("STOP");
		list.add("END IF");
				
		return list;		
		
	}

	public ArrayList<String> getGenCode(String[] paramList) throws IllegalParametersException {
		
		if (paramList.length != 3) {
			
			throw new IllegalParametersException(
					"Trying to use binomial distribution with illegal " +
					"parameters.");
			
		}
		
		ArrayList<String> list = new ArrayList<String>(); 
		
		list.add("ifail = 0");
		
		// Table length is NINT(20 + 20 * SQRT(n * p * (1 - p))); for n = 100 and p = 0.5 that is
		// 20 + 20 * 5 = 120 entries.
		list.add("ALLOCATE(binomial_reference(1 : NINT(20 + 20 * SQRT(" + 
				paramList[0] + " * " + 
				paramList[1] + " * (1 - " + 
				paramList[1] + ")))))");

		list.add("CALL G05EDF(" +
				paramList[0] + ", " +
				paramList[1] + ", " +
				"binomial_reference, SIZE(binomial_reference), ifail)"
				);
	
		list.add("IF (ifail /= 0) THEN");
		list.add("WRITE (*, *) 'Error when trying to generate random " +
				"numbers from binomial distribution, parameters: n = ', " + 
				paramList[0] + ", " +
				"' p = ', " + 
				paramList[1] );
		list.add("STOP");
		list.add("END IF");
						
		// Neither k nor binomial_reference is declared by getIntroduction, so the surrounding
		// generated program has to declare them.
		list.add("DO k=1, SIZE(" + paramList[2] + ")");
		
		list.add(paramList[2] + "(k)=G05EYF(binomial_reference, SIZE(" +
				"binomial_reference))");
		
		list.add("END DO");
		
		return list;
		
	}

}
