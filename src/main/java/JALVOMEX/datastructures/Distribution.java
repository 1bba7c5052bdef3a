package JALVOMEX.datastructures;

import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.MissingFunctionException;

import java.util.ArrayList;

/**
 * Distribution is the abstract class representing a distribution.
 *
 */
public abstract class Distribution {

	////////////////////////////////////////////////////////////////////////
	// Local variables
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Number of parameters for the distribution.
	 */
	int numberOfParameters;
	
	/**
	 * Parameter values as integers.
	 */
	int[] intParameter;
	
	/**
	 * Parameter values as decimals.
	 */
	double[] realParameter;
	
	/**
	 * Parameter values as variable references.
	 */
	Variable[] variableParameter;
	
	/**
	 * Parameter types: 0 for integers, 1 for decimals and 2 for 
	 * variable references.
	 */
	int[] parameterType;
	
	/**
	 * The parameter values as strings.
	 */
	String[] parameterString;
	
	////////////////////////////////////////////////////////////////////////
	// Local methods
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor for the Distribution class.
	 * 
	 * @param numberOfParameters The number of parameters of the distribution.
	 */
	public Distribution(int numberOfParameters) {
		
		// Every array has one slot per parameter. parameterType starts at 0, so an index that is
		// never set reads as the integer 0 until a subclass or setParameter changes it.
		this.numberOfParameters = numberOfParameters;
		
		intParameter = new int[numberOfParameters];
		realParameter = new double[numberOfParameters];
		variableParameter = new Variable[numberOfParameters];
		parameterType = new int[numberOfParameters];
		parameterString = new String[numberOfParameters];
				
	}
	
	/**
	 * Returns number of parameters.
	 * 
	 * @return The number of parameters.
	 */
	public int getNumberOfParameters() {
		
		return numberOfParameters;
		
	}
	
	/**
	 * Returns true if a parameter is an integer.
	 * 
	 * @param index The parameter index.
	 * 
	 * @return true if a parameter is an integer and 
	 * false otherwise.
	 * 
	 * @throws IndexOutOfBoundsException
	 * @throws NullPointerException
	 */
	public boolean isInteger(int index) 
	throws IndexOutOfBoundsException, NullPointerException {
		
		if (index < 0 || index >= numberOfParameters) {
			
			throw new IndexOutOfBoundsException();
			
		}
		
		// These asserts run only with assertions enabled. Types outside 0 to 2 otherwise fall
		// through to the end of the switch.
		assert parameterType[index] <= 2;
		assert parameterType[index] >= 0;
		
		switch (parameterType[index]) {
		
		case 0: 
		
			return true;
		
		case 1: 
			
			return false;
		
		// A variable parameter is an integer exactly when its variable is. Storing a null Variable
		// via setParameter sets type 2, so this check throws later.
		case 2: 
			
			if (variableParameter[index] == null) {
				
				throw new NullPointerException();
								
			}
			
			return variableParameter[index].isInteger();
		
		}
		
		// Reached only if the type is outside 0 to 2 and assertions are off; then the result is
		// false.
		assert false;
		return false;
		
	}
	
	/**
	 * Returns the distribution parameter with the specified index.
	 * 
	 * @param index The parameter index.
	 * 
	 * @return The specified distribution parameter.
	 */
	public Object getParameter(int index) {
		
		if (index < 0 || index >= numberOfParameters) {
			
			throw new IndexOutOfBoundsException();
			
		}
		
		assert parameterType[index] <= 2;
		assert parameterType[index] >= 0;
				
		switch (parameterType[index]) {
			
			case 0: 
			
				// Returned boxed as Integer or Double, so callers must check the type before
				// casting.
				return intParameter[index];
			
			case 1: 
			
				return realParameter[index];
				
			case 2: 
				
				if (variableParameter[index] == null) {
					
					throw new NullPointerException();
					
				}
				
				return variableParameter[index];
			
		}
		
		assert false;
		return null;
		
	}

	/**
	 * Sets the distribution parameter with the specified index to the 
	 * specified integer value.
	 * 
	 * @param index The parameter index.
	 * @param value The parameter value.
	 */
	public void setParameter(int index, int value) {
		
		if (index < 0 || index >= numberOfParameters) {
			
			throw new IndexOutOfBoundsException();
			
		}
		
		// Changing the type does not clear the value at this index in the other arrays; it is
		// simply ignored from now on.
		parameterType[index] = 0;
		intParameter[index] = value;
		
	}
	
	/**
	 * Sets the distribution parameter with the specified index to the 
	 * specified decimal value.
	 * 
	 * @param index The parameter index.
	 * @param value The parameter value.
	 */
	public void setParameter(int index, double value) {
		
		if (index < 0 || index >= numberOfParameters) {
			
			throw new IndexOutOfBoundsException();
			
		}
		
		parameterType[index] = 1;
		realParameter[index] = value;
		
	}
	
	/**
	 * Sets the distribution parameter with the specified index to the 
	 * specified variable reference.
	 * 
	 * @param index The parameter index.
	 * @param value The parameter value.
	 */
	public void setParameter(int index, Variable value) {
		
		if (index < 0 || index >= numberOfParameters) {
			
			throw new IndexOutOfBoundsException();
			
		}
		
		parameterType[index] = 2;
		variableParameter[index] = value;
		
	}
		
	/**
	 * Gets the parameter string for the specified parameter 
	 * index.
	 * 
	 * @param index The parameter index.
	 * 
	 * @return The parameter string.
	 */
	public String getParameterString(int index) {
		
		// Parameter strings are separate from the typed values and stay null until set.
		if (index >= 0 && index < numberOfParameters) {
			
			return parameterString[index];
			
		}
		
		throw new IndexOutOfBoundsException();

	}
	
	/**
	 * Sets a parameter string for the specified parameter 
	 * index.
	 * 
	 * @param index The parameter index.
	 * @param value The parameter string.
	 */
	public void setParameterString(int index, String value) {
		
		if (index >= 0 && index < numberOfParameters) {
						
			parameterString[index] = value;
			return;
			
		}
		
		throw new IndexOutOfBoundsException();

	}
		
	/**
	 * Returns the name of the distribution and its parameters as 
	 * a string.
	 * 
	 * @return Name of the distribution and its parameters as 
	 * a string.
	 */
	public String toString() {
		
		String className = this.getClass().getName();
		
		if (className.startsWith("JALVOMEX.datastructures.")) {
			
			// Removes the 24-character package prefix; for example,
			// "JALVOMEX.datastructures.BetaDistribution" becomes "BetaDistribution". Classes from
			// other packages keep their full name.
			className = className.substring(24);
			
		}
			
		// The constructor always allocates this array. Entries that were never set print as
		// "null", for example "BetaDistribution(null, null)".
		if (parameterString == null) {
			
			return className;
			
		}
		
		className += "(";

		for (int i = 0; i < numberOfParameters; i++) {
		
			className += parameterString[i];
			if (i + 1 == numberOfParameters) continue;
			className += ", ";
		
		}
		
		className += ")";
        	
		return className;
		
	}
	
	////////////////////////////////////////////////////////////////////////
	// Abstract methods
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the code to be inserted under the basic definition lines
	 * (implicit none, headers from NAG library etc.).
	 * 
	 * @return The code to be inserted under the basic definition lines.
	 * 
	 * @throws IllegalParametersException
	 */
	public abstract ArrayList<String> getIntroduction() 
	throws IllegalParametersException;
	
	/**
	 * Returns the code of all lines needed to create the specific 
	 * computation structure needed for random numbers to be generated from 
	 * this distribution.
	 * 
	 * <P>Note the paramList array indexes:
	 * <P>
	 * <PRE>
	 * paramList[0]					distribution parameter 1
	 * paramList[1]					distribution parameter 2
	 * paramList[2]					variable to fill with random numbers
	 * </PRE>
	 * 
	 * @param paramList The parameters.
	 * 
	 * @return The generation definitions of the distribution.
	 * 
	 * @throws IllegalParametersException
	 * @throws MissingFunctionException
	 */
	public abstract ArrayList<String> getGenCode(String[] paramList) 
	throws IllegalParametersException, MissingFunctionException;
	
	/**
	 * Returns the code of all lines needed to create the specific 
	 * computation structure needed for frequencies to be generated at a given 
	 * position, x, for this distribution.
	 * 
	 * <P>Note the paramList array indexes:
	 * <P>
	 * <PRE>
	 * paramList[0]					distribution parameter 1
	 * paramList[1]					distribution parameter 2
	 * paramList[2]					index variable x
	 * paramList[3]					index variable for storing result
	 * </PRE>
	 * 
	 * @param paramList The parameters.
	 * 
	 * @return The frequency definitions of the distribution.
	 * 
	 * @throws IllegalParametersException
	 * @throws MissingFunctionException
	 */
	public abstract ArrayList<String> getFreqCode(String[] paramList) 
	throws IllegalParametersException, MissingFunctionException;

}
