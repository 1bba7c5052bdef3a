package JALVOMEX.generator;

import JALVOMEX.datastructures.Variable;
import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.InvalidModelException;
import JALVOMEX.exceptions.MissingFunctionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Emits Fortran source lines for one Metropolis–Hastings step of a non-functional variable. The
 * lines cover drawing the proposal, the acceptance ratio, and committing the new value to the
 * variable and to its dependents. Global variables are addressed as one_dim(1), one-dimensional
 * ones as one_dim(i) and matrices as two_dim(i, j). The surrounding generated code must already
 * define the loop indices i and j.
 */
public class Acceptation {

	/**
	 * Shared by every call. It stays null until setTopologicalList runs, and topologicalSort
	 * relies on it being set.
	 */
	private static ArrayList<Variable> topologicalList = null;
	
	/*
	 * Sets the topological order that is used to sort the lists of
	 * affected variables
	 * 
	 * Input: topologicalList, obtained from the dependenceGraph
	 */
	public static void setTopologicalList(ArrayList<Variable> list) {
		// Copies the list, so later changes to the caller's list cannot change the order used
		// here.
		topologicalList = new ArrayList<Variable>(list);
	}
	
	/**
	 * Emits lines that store the next proposal in new_value. The current value is left alone until
	 * acceptance.
	 */
	public static ArrayList<String> generateNewValueCode (Variable v) {
		/*
		 * 1. Generate code that takes the next proposed value from the buffer,
		 * refilling the buffer first when it is exhausted
		 * 
		 * 2. Return a list with the lines of code
		 */
		
		assert !v.isFunctional();
		// Data variables are sampled only when some of their values are missing.
		assert !v.isData() || v.getMissingValueCount() > 0;
		
		ArrayList<String> result = new ArrayList<String>();
		
		String name = v.getName();
		// Refills when the index is outside 1..SIZE. This catches both an exhausted buffer (index
		// SIZE+1 after the last draw) and an index that was never set to a valid position.
		result.add("IF (" + name + " % buffer_index > SIZE(" + name + " % buffer) .OR. " + 
						name + " % buffer_index < 1) THEN");
	
		result.add("CALL generate('" + name + "', " + name + " % buffer)");
		result.add(name + " % buffer_index = 1");
		result.add("END IF");
		result.add("");
		
		//Index
		String indexes = "";
		if (v.getEntity() == null)
			indexes = "one_dim(1)";
		else if (!v.getEntity().isMatrix())
			indexes = "one_dim(i)";
		else
			indexes = "two_dim(i, j)";

		assert v.getStrategy() != null;
		
		// Random walk adds the buffered draw to the current value as a step. For example, value
		// 2.0 plus draw -0.3 gives new_value 1.7. Any other strategy uses the draw itself as the
		// proposal.
		if (v.getStrategy().equals("random walk")){
			result.add(name + " % " + indexes + " % new_value = " + 
					   name + " % " + indexes + " % value + " +
					   name + " % buffer(" + name + " % buffer_index)");
		}
		else {
			result.add(name + " % " + indexes + " % new_value = " +
					   name + " % buffer(" + name + " % buffer_index)");
		}
		
		// Advances past the consumed draw so the next call reads a fresh one.
		result.add(name + " % buffer_index = " + name + " % buffer_index + 1");

		return result;
	}

	/*
	 * Input Variable v - The generated code will be set up so that, after
	 * 								executing it, all the affected variables will be
	 * 								updated to match the new state of v
	 * 				  String distribution - An indication of the way in which the value is 
	 * 														obtained, so that the code can be conveniently generated.
	 * 														With "random" (random values for parameters)
	 * 														the parameters_achieved counter is also updated
	 */
	public static ArrayList<String> generateAcceptationCode (Variable v, 
																												 String distribution) 
		throws InvalidModelException {

		assert !v.isFunctional();
		assert !v.isData() || v.getMissingValueCount() > 0;
		
		ArrayList<String> result = new ArrayList<String>();
		String name = v.getName();
		String indexes = "";
		if (v.getEntity() == null)
			indexes = "one_dim(1)";
		else if (!v.getEntity().isMatrix())
			indexes = "one_dim(i)";
		else
			indexes = "two_dim(i, j)";		

		//Change to the new value
		result.add("IF (p_acc > prob(prob_index)) THEN");
		result.add(name + " % " + indexes + " % value = " + name + " % " + indexes + " % new_value");

		//The successful_changes variable is increased
		result.add(name + " % " + indexes + " % successful_changes = " +
							 name + " % " + indexes + " % successful_changes + 1");
		result.add("");
		
		//The parameters_achieved variable is increased adequately
		if (distribution.equals("random"))
		{
			// Uses == rather than >=, so each variable bumps parameters_achieved exactly once, on
			// the step where its successful changes reach update_count.
			result.add("IF (" + name + " % " + indexes + " % successful_changes == " +
								 name + " % " + indexes + " % update_count) THEN");
			result.add("parameters_achieved = parameters_achieved + 1");
			result.add("END IF");
		}

		//Now the expected value of the parameters must be updated. I go along all the affected variables
		//Only non-spatial dependences can be dealt with here. Spatially-dependent
		//ones are treated in the next loop
		ArrayList<Variable> affects = new ArrayList<Variable>(v.getAffectsList());
		Variable var;
		// The list grows while it is walked, so this is a breadth-first walk through chains of
		// functionals. Duplicates are not filtered: a functional reached along two paths is
		// handled once per path.
		for (int i = 0; i < affects.size(); i++) {
			var = affects.get(i);
			
			//Function. I go deep into its dependences
			if (var.isFunctional() && !var.isSpatial()){
				affects.addAll(var.getAffectsList());
				
				//Check for dependences on spatial variables
				LinkedList<Variable> depends = var.getDependsList();
				Variable depend;
				boolean spatial = false;
				for(Iterator<Variable> it = depends.iterator(); it.hasNext();){
					depend = it.next();
					// A functional counts as spatially dependent only if one of its spatial inputs
					// is also downstream of v. Those are left for the second loop, because they
					// need neighbour iteration.
					if (depend.isSpatial() && affects.contains(depend))
						spatial = true;		
				}
				
				//Generates the code for non-spatial dependences
				if (!spatial){
					result.addAll(acceptationAffectedOf(v, var));
				}
			}
		}

		//Finally I go along all the affected variables to find the spatially-dependent
		//ones and the spatial ones
		ArrayList<Variable> affectsAll = new ArrayList<Variable>(v.getAffectsList());
		for (int i = 0; i < affectsAll.size(); i++) {
			var = affectsAll.get(i);
		
			if (var.isFunctional()){
				LinkedList<Variable> depends = var.getDependsList();
				Variable depend;
				boolean spatial = false;
				for(Iterator<Variable> it = depends.iterator(); it.hasNext();){
					depend = it.next();
					if (depend.isSpatial() && affectsAll.contains(depend))
						spatial = true;		
				}

				if (spatial){
					String neighbourIndex = null;
					boolean iteridx = false;

					// With a global v there is no neighbour structure to follow, so the functional
					// is committed like a non-spatial one.
					if( v.getEntity() == null ) {
						result.addAll(acceptationAffectedOf(v,var));
					} else {
						// Picks which subscript the neighbour replaces. iteridx true means the
						// neighbour list of i is walked, false means that of j.
						if( ! var.getEntity().isMatrix() ) {
							neighbourIndex = " % one_dim(neighbour)";
							iteridx = true;
						} else if( var.getEntity().getXCoordinate().isSpatial() ) {
							neighbourIndex = " % two_dim(i, neighbour)";
						} else {
							neighbourIndex = " % two_dim(neighbour, j)";
							iteridx = true;
						}

						/* Generate loop header */
						if (iteridx) {
							// Layout of the spatial table: spatial(x, 1) holds the neighbour count
							// and spatial(x, k + 1) the k-th neighbour. For example, a row 3, 7,
							// 9, 12 gives neighbours 7, 9 and 12.
							result.add("DO k = 1, spatial(i, 1)");
							result.add("neighbour = spatial(i,  k +1)");
						} else {
							result.add("DO k = 1, spatial(j, 1)");
							result.add("neighbour = spatial(j,  k +1)");
						}
						
						result.addAll(generateSpatialDeps(var, neighbourIndex, iteridx));
						result.add("END DO");

					}
				}

				/* If the variable is also spatial, update its dependants... */
				if( var.isSpatial() ) {
					for(Variable varnew : var.getAffectsList()) {
						if( ! affectsAll.contains(varnew) )
							affectsAll.add(varnew);
					}

					/* Spatial summation? */
					String vname = var.getName();
					String[] eq = var.getEquation().getEquation();
					// A SUM equation is recomputed from scratch for each neighbour of the changed
					// element rather than updated by a difference.
					if( eq[0].startsWith("SUM") ) {
						int sumdim = 1;
						if( ! v.getEntity().isMatrix() && ! var.getEntity().isMatrix() ) {
							/* two loops are not needed since each entity has one neighbour list */
							result.add("! 1 to number of neighbours");
							result.add("DO k = 1, spatial(i, 1)");
							// The accumulator is reset per neighbour. Its type follows v, the
							// variable whose values are summed.
							if( v.isInteger() )
								result.add("sum_int = 0");
							else
								result.add("sum_real = 0");
							result.add("neighbour = spatial(i, k + 1)");
							result.add("! updating " + vname + " % one_dim(spatial(i, k + 1))");
							result.add("DO h = 1, spatial(neighbour, 1)");
							if( v.isInteger() )
								result.add("sum_int = sum_int + " + name + " % one_dim(spatial(neighbour, h + 1)) % value");
							else
								result.add("sum_real = sum_real + " + name + " % one_dim(spatial(neighbour, h + 1)) % value");
							result.add("END DO");
							if( v.isInteger() )
								result.add(vname + " % one_dim(neighbour) % value = sum_int");
							else
								result.add(vname + " % one_dim(neighbour) % value = sum_real");
							result.add("END DO");
						} else {
							if( ! v.getEntity().isMatrix() && var.getEntity().isMatrix() ) {
								// A one-dimensional v has only one index and cannot address both
								// dimensions of a spatial matrix, so the model is rejected.
								throw new InvalidModelException("Acceptation: A one-dim variable is affecting a"
										+ " two-dim spatial!");
							}

							String sumVariable = (v.isInteger() ? "sum_int" : "sum_real");

							// When the Y coordinate is spatial, the neighbour replaces the row
							// subscript and j is held fixed. Otherwise the neighbour replaces the
							// column and i is held fixed.
							if(v.getEntity().getYCoordinate().isSpatial()) {
								result.add("! 1 to number of neighbours");
								result.add("DO k = 1, spatial(i, 1)");
								result.add(sumVariable + " = 0");
								result.add("neighbour = spatial(i, k + 1)");

								result.add("! updating " + vname + " % two_dim(spatial(i, k + 1), j)");
								result.add("DO h = 1, spatial(neighbour, 1)");
								result.add(sumVariable + " = " + sumVariable + " + " + name
												+ " % two_dim(spatial(neighbour, h + 1), j) % value");
								result.add("END DO");

								/* save summation result to var % two_dim(ngbrd, j) */
								result.add(vname + " % two_dim(neighbour, j) % value = " + sumVariable);

								result.add("END DO");
							} else {
								result.add("! 1 to number of neighbours");
								result.add("DO k = 1, spatial(j, 1)");
								result.add(sumVariable + " = 0");
								result.add("neighbour = spatial(j, k + 1)");

								result.add("! updating " + vname + " % two_dim(i, spatial(j, k + 1))");
								result.add("DO h = 1, spatial(neighbour, 1)");
								result.add(sumVariable + " = " + sumVariable + " + " + name
										+ " % two_dim(i, spatial(neighbour, h + 1)) % value");
								result.add("END DO");

								/* save summation result to var % two_dim(i, ngbrd) */
								result.add(vname + " % two_dim(i, neighbour) % value = " + sumVariable);

								result.add("END DO");
							}
						}
					}
				}
			}
		}
		
		// Closes the acceptance IF opened at the top of this method.
		result.add("END IF"); //ends previous conditionals
		// Advances whether or not the proposal was accepted, so every decision consumes one
		// uniform draw.
		result.add("prob_index = prob_index + 1");
		result.add("IF (prob_index > SIZE(prob) .OR. prob_index < 1) THEN");
		// Refills the whole prob array with SIZE(prob) draws between 0.0 and 1.0 once the index
		// runs past the end.
		result.add("CALL G05FAF(0.0_dp, 1.0_dp, SIZE(prob), prob)");
        result.add("prob_index = 1");
		result.add("END IF");
		return result;
	}

	/**
	 * Builds the single assignment that recomputes a spatially dependent functional at one
	 * neighbour position. Parameter names are substituted once, not recursively.
	 */
	private static ArrayList<String> generateSpatialDeps(Variable var, String index, boolean iteridx) {
		/* This method does not handle recursive substitution */

		/* index as a parameter describes the real offset (neighbour etc.),
		 * iteridx tells whether the neighbour loop runs over i (true) or j (false)
		 */
		ArrayList<String> result = new ArrayList<String>();
		// Tokens are modified in place and then concatenated with no separator, so operators and
		// spacing must already be inside the tokens. For example, tokens "a", " * ", "b" with a
		// global a become "a % one_dim(1) % value * b".
		String[] equat = var.getEquation().getEquation();
		Variable[] varpar = var.getEquation().getParameters();

		/* build equation...
		 * now var.eq is an array of equation tokens. some of those tokens
		 * are exactly the respective variable's names we need to replace
		 */

		/* for each varpar */
		for(int i = 0; i < varpar.length; ++i) {
			if( varpar[i].getEntity() == null ) {
				/* replace in each equat[] entry with varpar[i].name plus index needed */
				for(int j = 0; j < equat.length; ++j) {
					if( equat[j].equals(varpar[i].getName()) ) {
						equat[j] = equat[j] + " % one_dim(1) % value";
					}
				}
			} else if( ! varpar[i].getEntity().isMatrix() ) {
				// A one-dimensional parameter on the X coordinate takes the column subscript. When
				// the neighbour walks i, the column is the fixed j. Otherwise the column is the
				// neighbour.
				if( varpar[i].getEntity().equals(var.getEntity().getXCoordinate()) ) {

					for(int j = 0; j < equat.length; ++j) {
						if( equat[j].equals(varpar[i].getName()) ) {
							if( iteridx ) {
								equat[j] = equat[j] + " % one_dim(j) % value";
							} else {
								equat[j] = equat[j] + " % one_dim(neighbour) % value";
							}
						}
					}
				} else {
					for(int j = 0; j < equat.length; ++j) {
						if( equat[j].equals(varpar[i].getName()) ) {
							if( iteridx ) {
								equat[j] = equat[j] + " % one_dim(neighbour) % value";
							} else {
								equat[j] = equat[j] + " % one_dim(i) % value";
							}
						}
					}
				}
			} else {
				// two-dim..
				for(int j = 0; j < equat.length; ++j) {
					if( equat[j].equals(varpar[i].getName()) ) {
						if( iteridx ) {
							// iteridx true means rows are walked by neighbour with the column
							// fixed at j. False means the row is fixed at i.
							equat[j] = equat[j] + " % two_dim(neighbour, j) % value";
						} else {
							equat[j] = equat[j] + " % two_dim(i, neighbour) % value";
						}
					}
				}
			}
		}
		String eq = "";
		for(int i = 0; i < equat.length; ++i) {
			eq += equat[i];
		}
		result.add(var.getName() + index + " % value = " + eq);

		return result;
	}
	
	
	/**
	 * Commits new_value into value for one functional, using loops over i2 and j2 that match how
	 * v's entity relates to var's. It only copies. The new_value must already have been computed
	 * by generateNewValuesFunctionalCode.
	 */
	private static ArrayList<String> acceptationAffectedOf (Variable v,
																													Variable var){

		ArrayList<String> result = new ArrayList<String>();
		
		//One-dimensional auxiliary variable
		if (v.getEntity() == null && var.getEntity() == null){
			result.addAll(generateUpdateOneFunctional(var));
		}
		//Global variable that affects one-dimensional one
		else if (v.getEntity() == null && !var.getEntity().isMatrix()){
			// A global change affects every element, so all of var's elements are committed.
			result.add("DO i2 = 1, " + var.getEntity().getSize());
			result.addAll(generateUpdateOneFunctional(var));
			result.add("END DO");
		}
		//Global variable that affects two-dimensional one
		else if (v.getEntity() == null && var.getEntity().isMatrix()){
			result.add("DO i2 = 1, " + var.getEntity().getYCoordinate().getSize());
			result.add("DO j2 = 1, " + var.getEntity().getXCoordinate().getSize());
			result.addAll(generateUpdateOneFunctional(var));
			result.add("END DO");
			result.add("END DO");
		}
		//One-dimensional variable that affects one-dimensional one
		else if (!v.getEntity().isMatrix() && !var.getEntity().isMatrix()){
			result.add("i2 = i");
			result.addAll(generateUpdateOneFunctional(var));
		}
		//One-dimensional variable that affects two-dimensional one
		else if (!v.getEntity().isMatrix() && var.getEntity().isMatrix()){
			//If v is the Y coordinate, every value of the X coordinate will be
			//updated for a constant Y value
			if (v.getEntity().equals(var.getEntity().getYCoordinate())){
				result.add("i2 = i");
				result.add("DO j2 = 1, " + var.getEntity().getXCoordinate().getSize());
				result.addAll(generateUpdateOneFunctional(var));
				result.add("END DO");
			}
			else{
				result.add("j2 = i");
				result.add("DO i2 = 1, " + var.getEntity().getYCoordinate().getSize());
				result.addAll(generateUpdateOneFunctional(var));
				result.add("END DO");
			}
		}
		//Two-dimensional variable
		else {
			// Reached only when v is a matrix. The committed cell is v's own (i, j).
			result.add("i2 = i");
			result.add("j2 = j");
			result.addAll(generateUpdateOneFunctional(var));
		}
		
		return result;
	}	
	
	/**
	 * Writes through i2 and j2, so the caller must set those first.
	 */
	private static ArrayList<String> generateUpdateOneFunctional(Variable var){
		
		assert var.isFunctional();
		
		ArrayList<String> result = new ArrayList<String>();
		String indexes = "";
		
		//One-dimensional functional variable
		if (var.getEntity() == null)
			indexes = "one_dim(1)";
		else if (!var.getEntity().isMatrix())
			indexes = "one_dim(i2)";
		else
			indexes = "two_dim(i2, j2)";

		result.add(var.getName() + " % " + indexes + " % value = "
						 + var.getName() + " % " + indexes + " % new_value");

		return result;
	}
	
	// Sorts the variables (only those that appear in a certain list) according
	//to the topological order
	private static ArrayList<Variable> topologicalSort(ArrayList<Variable> toSort)
	{
		// Result follows topologicalList's order, keeping only members of toSort. Duplicates
		// collapse, and variables missing from topologicalList are dropped. For example, order a,
		// b, c, d with toSort d, b, b gives b, d.
		assert topologicalList != null; //function is only available when the list is set
		ArrayList<Variable> result = new ArrayList<Variable>(topologicalList);
		result.retainAll(toSort);
		return result;
	}
	
	/**
	 * Substitutes each parameter token with its element reference. Parameters in changedVariables
	 * read new_value and the rest read value, so this computes the proposed state without touching
	 * value.
	 */
	private static ArrayList<String> generateNewValueForOneFunctional(Variable v, Set<Variable> changedVariables)
	 throws InvalidModelException
	{
		ArrayList<String> result = new ArrayList<String>();

		//Take the equation and substitute the parameters
		String[] equation = v.getEquation().getEquation();
		Variable[] parameters = v.getEquation().getParameters();
		
		for (int i = 0; i < parameters.length; i++){ //for all parameters
			
			if (parameters[i].getEntity() == null) //global parameter
			{
				for (int k = 0; k < equation.length; k++)
				{
					if (equation[k].equals(parameters[i].getName()))
					{
						if (changedVariables.contains(parameters[i]))
							equation[k] = equation[k] + " % one_dim(1) % new_value";
						else
							equation[k] = equation[k] + " % one_dim(1) % value";							
					}
				}
			}			
	
			else if (!parameters[i].getEntity().isMatrix()) //one-dimensional dependency
			{
				// A parameter on the X coordinate of v's entity is indexed by the column j2. Any
				// other one-dimensional parameter is indexed by i2.
				if (parameters[i].getEntity().equals(v.getEntity().getXCoordinate()))
				{
					for (int k = 0; k < equation.length; k++)
					{
						if (equation[k].equals(parameters[i].getName()))
						{
							if (changedVariables.contains(parameters[i]))
								equation[k] = equation[k]
											 + " % one_dim(j2) % new_value";
							else
								equation[k] = equation[k]
											 + " % one_dim(j2) % value";
						}
					}
				}
				else
				{
					for (int k = 0; k < equation.length; k++)
					{
						if (equation[k].equals(parameters[i].getName()))
						{
							if (changedVariables.contains(parameters[i]))
								equation[k] = equation[k]
											 + " % one_dim(i2) % new_value";
							else
								equation[k] = equation[k]
											 + " % one_dim(i2) % value";
						}
					}
				}
			}			
			
			else //two-dimensional dependency
			{
				for (int k = 0; k < equation.length; k++)
				{
					if (equation[k].equals(parameters[i].getName()))
					{
						if (changedVariables.contains(parameters[i]))
							equation[k] = equation[k]
										 + " % two_dim(i2, j2) % new_value";
						else
							equation[k] = equation[k]
										 + " % two_dim(i2, j2) % value";
					}
				}
			}
		}
		
		//Join the result
		String newEq = "";
		for (int i = 0; i < equation.length; i++)
			newEq += equation[i];

		//Save it in the new_value variable
		if (v.getEntity() == null)
			result.add(v.getName() + " % one_dim(1) % new_value = " + newEq);
		else if (!v.getEntity().isMatrix())
			result.add(v.getName() + " % one_dim(i2) % new_value = " + newEq);
		else
			result.add(v.getName() + " % two_dim(i2, j2) % new_value = " + newEq);
		
		return result;
	}
	
	/* Generates the code that calculates the new values of the (direct and indirect)
	 *  functional dependents of a variable that has changed its value.
	 */
	public static ArrayList<String> generateNewValuesFunctionalCode (Variable v)
		throws InvalidModelException {

		ArrayList<String> result = new ArrayList<String>(); 
		ArrayList<Variable> affects_all = 
					 new ArrayList<Variable>(v.getAffectsList());
		Set<Variable> changedVariables = new HashSet<Variable>();
		Variable var;
		
		// v itself is changed, so functionals reading it must see its new_value.
		changedVariables.add(v);

		//I go deep into all deterministic dependences of the variable v
		for (int i = 0; i < affects_all.size(); i++) {
			var = affects_all.get(i);
			// Spatial functionals are excluded; generateAcceptationCode recomputes them after
			// acceptance.
			if (var.isFunctional() && !var.isSpatial()){
				affects_all.addAll(var.getAffectsList());
				changedVariables.add(var);
			}
		}

		//The dependences are sorted according to the topological List
		ArrayList<Variable> sortedAffects = topologicalSort(affects_all);

		//The new value is updated according to the dependences of the variable
		//I don't need to update the value of variables right before using them,
		//because the order is already correct
		for (int i = 0; i < sortedAffects.size(); i++)
		{
			var = sortedAffects.get(i);
			
			if (var.isFunctional() && !var.isSpatial())
			{
				result.add("");
				result.add("! calculating new value(s) for " + var.getName());
				result.add("");
				
				//One-dimensional auxiliary variable
				if (v.getEntity() == null && var.getEntity() == null){
					result.addAll(generateNewValueForOneFunctional(var, changedVariables));
				}
				//Global variable that affects one-dimensional one
				else if (v.getEntity() == null && !var.getEntity().isMatrix()){
					result.add("DO i2 = 1, " + var.getEntity().getSize());
					result.addAll(generateNewValueForOneFunctional(var, changedVariables));
					result.add("END DO");
				}
				//Global variable that affects two-dimensional one
				else if (v.getEntity() == null && var.getEntity().isMatrix()){
					result.add("DO i2 = 1, " + var.getEntity().getYCoordinate().getSize());
					result.add("DO j2 = 1, " + var.getEntity().getXCoordinate().getSize());
					result.addAll(generateNewValueForOneFunctional(var, changedVariables));
					result.add("END DO");
					result.add("END DO");
				}
				//One-dimensional variable that affects one-dimensional one
				else if (!v.getEntity().isMatrix() && !var.getEntity().isMatrix()){
					result.add("i2 = i");
					result.addAll(generateNewValueForOneFunctional(var, changedVariables));
				}
				//One-dimensional variable that affects two-dimensional one
				else if (!v.getEntity().isMatrix() && var.getEntity().isMatrix()){
					//If v is the Y coordinate, every value of the X coordinate will be
					//updated for a constant Y value
					if (v.getEntity().equals(var.getEntity().getYCoordinate())){
						result.add("i2 = i");
						result.add("DO j2 = 1, " + var.getEntity().getXCoordinate().getSize());
						result.addAll(generateNewValueForOneFunctional(var, changedVariables));
						result.add("END DO");
					}
					else{
						result.add("j2 = i");
						result.add("DO i2 = 1, " + var.getEntity().getYCoordinate().getSize());
						result.addAll(generateNewValueForOneFunctional(var, changedVariables));
						result.add("END DO");
					}
				}
				//Two-dimensional variable that affects two-dimensional one
				else if (v.getEntity().isMatrix() && var.getEntity().isMatrix()){
					result.add("i2 = i");
					result.add("j2 = j");
					result.addAll(generateNewValueForOneFunctional(var, changedVariables));
				}
			}
		}
		return result;
	}
	
	/**
	 * Input: Variable v, which changed its value (so that the generated code
	 * 											  will calculate the acceptation probability)
	 */
	public static ArrayList<String> generateAcceptationFormula(Variable v)
					throws InvalidModelException, IllegalParametersException, MissingFunctionException
	{
		assert !v.isFunctional();
		assert !v.isData() || v.getMissingValueCount() > 0;

		//No entity
		if (v.getEntity() == null)
			return generateAcceptationFormulaGlobal(v);
		//One-dimensional
		else if (!v.getEntity().isMatrix())
			return generateAcceptationFormulaOneDimensional(v);
		//Two-dimensional
		else
			return generateAcceptationFormulaTwoDimensional(v);
	}
	
		
	private static ArrayList<String> generateAcceptationFormulaGlobal(Variable v)
		throws InvalidModelException, IllegalParametersException, MissingFunctionException
	{
		ArrayList<String> result = new ArrayList<String>();
		
		int nParameters = v.getDistribution().getNumberOfParameters();		
		// The two extra slots are the argument and the output variable for getFreqCode. For
		// example, with 2 distribution parameters, slot 2 holds the evaluated value and slot 3 the
		// name receiving the frequency.
		String[] parameters = new String[nParameters + 2];

		result.add("");
		result.add("!  P(" + v.getName() + "') / P(" + v.getName() + ")");
		result.add("");

		// Starts the product at 1 so each later factor can be multiplied in unconditionally.
		result.add("p_acc = 1");

		//Frequency code
		for (int i = 0; i < nParameters; i++)
		{
			Object o = v.getDistribution().getParameter(i);

			// Doubles get the _dp kind suffix so the literal is double precision in Fortran. For
			// example, 0.5 becomes 0.5_dp.
			if (o instanceof Integer)
				parameters[i] = o.toString();
			else if (o instanceof Double)
				parameters[i] = o.toString() + "_dp";
			else //instance of Variable -> it depends on another variable
			{
				Variable aux = (Variable) o;
				parameters[i] = aux.getName() + " % one_dim(1) % value"; //only one-dim, global
			}
		}

		//Need to calculate the probability with new_value
		parameters[nParameters] = v.getName() + " % one_dim(1) % new_value";
		parameters[nParameters + 1] = "new_frequency";

		result.addAll(v.getDistribution().getFreqCode(parameters));

		//Need to calculate the probability with value
		parameters[nParameters] = v.getName() + " % one_dim(1) % value";
		parameters[nParameters + 1] = "frequency";

		result.addAll(v.getDistribution().getFreqCode(parameters));

		result.add("p_acc = p_acc * new_frequency / frequency");
		
		//Now the terms corresponding to dependent variables are calculated
		ArrayList<Variable> affects = new ArrayList<Variable>(v.getAffectsList());
		Set<Variable> changedVariables = new HashSet<Variable>();
		Set<Variable> visited = new HashSet<Variable>();
		Variable var;
		changedVariables.add(v);
	
		for (int i = 0; i < affects.size(); i++) {
			var = affects.get(i);

			// Spatial variables contribute no likelihood term here.
			if (var.isSpatial()) //Spatial variables are ignored
			{
				continue;
			}
			
			//Function. I go deep into its dependences
			else if (var.isFunctional()){
				affects.addAll(var.getAffectsList());
				changedVariables.add(var);
				continue;
			}
			
			//They have already been treated. If the var is the "root" variable, check anyway
			//in case of loops
			else if (var.equals(v) || visited.contains(var))
				continue;
			
			result.add("");
			result.add("! P( " + var.getName() + " | " +  v.getName() +
		 						"') / P( " + var.getName() + " | " +  v.getName() + ")");		
			result.add("");
			
			visited.add(var);
			
			//No entity
			if (var.getEntity() == null)
				result.addAll(generateLikelihoodFormulaGlobal(var, changedVariables));
			//One-dimensional
			else if (!var.getEntity().isMatrix()){
				// A global change alters the likelihood of every element of a dependent, so all
				// elements are looped over.
				result.add("DO i=1, " + var.getEntity().getSize());
				result.addAll(generateLikelihoodFormulaOneDimensional(var, changedVariables));
				result.add("END DO");
			}
			//Two-dimensional 
			else {
				result.add("DO i=1, " + var.getEntity().getYCoordinate().getSize());
				result.add("DO j=1, " + var.getEntity().getXCoordinate().getSize());
				result.addAll(generateLikelihoodFormulaTwoDimensional(var, changedVariables, true));
				result.add("END DO");
				result.add("END DO");
			}
		}
		
		result.addAll(generateTransitionFormula(v));
		return result;			
	}
	
	private static ArrayList<String> generateAcceptationFormulaOneDimensional(Variable v)
		throws InvalidModelException, IllegalParametersException, MissingFunctionException
	{
		
		ArrayList<String> result = new ArrayList<String>();
		
		int nParameters = v.getDistribution().getNumberOfParameters();

				
		String[] parameters = new String[nParameters + 2];

		result.add("");
		result.add("!  P(" + v.getName() + "') / P(" + v.getName() + ")");
		result.add("");

		result.add("p_acc = 1");

		//Frequency code
		for (int i = 0; i < nParameters; i++)
		{
			Object o = v.getDistribution().getParameter(i);

			if (o instanceof Integer)
				parameters[i] = o.toString();
			else if (o instanceof Double)
				parameters[i] = o.toString() + "_dp";
			else //instance of Variable -> it depends on another variable
			{
				Variable aux = (Variable) o;
			
				// A parameter of v must be global or on v's own entity. Any other entity makes the
				// model invalid.
				if (aux.getEntity() == null)
					parameters[i] = aux.getName() + " % one_dim(1) % value"; //one-dim, global
				else if (aux.getEntity().equals(v.getEntity()))
					parameters[i] = aux.getName() + " % one_dim(i) % value"; //one-dim
				else
					throw new InvalidModelException("Variable " + aux.getName() + 
							" affects variable " + v.getName());
			}
		}

		//Need to calculate the probability with new_value
		parameters[nParameters] = v.getName() + " % one_dim(i) % new_value";
		parameters[nParameters + 1] = "new_frequency";

		result.addAll(v.getDistribution().getFreqCode(parameters));

		//Need to calculate the probability with value
		parameters[nParameters] = v.getName() + " % one_dim(i) % value";
		parameters[nParameters + 1] = "frequency";

		result.addAll(v.getDistribution().getFreqCode(parameters));

		result.add("p_acc = p_acc * new_frequency / frequency");
		result.add("");
		
		//Now the terms corresponding to dependent variables are calculated
		ArrayList<Variable> affects = new ArrayList<Variable>(v.getAffectsList());
		Variable var;
		Set<Variable> changedVariables = new HashSet<Variable>();
		Set<Variable> visited = new HashSet<Variable>();
		changedVariables.add(v);
	
		for (int i = 0; i < affects.size(); i++) {
			var = affects.get(i);

			if (var.isSpatial()) //Spatial variables are ignored
			{
				continue;
			}
			
			//Function. I go deep into its dependences
			else if (var.isFunctional()){
				affects.addAll(var.getAffectsList());
				changedVariables.add(var);
				continue;
			}
			
			//They have already been treated
			else if (var.equals(v) || visited.contains(var))
				continue;
			
			else {
				result.add("");
				result.add("! P( " + var.getName() + " | " +  v.getName() +
			 						"') / P( " + var.getName() + " | " +  v.getName() + ")");		
				result.add("");
				
				visited.add(var);
				
				// A one-dimensional v can only affect its own entity or a matrix that has it as a
				// coordinate.
				if (var.getEntity() == null)
					throw new InvalidModelException("One-dimensional variable " + 
							v.getName() + " affects global variable " + var.getName());
				//One-dimensional. Only updates the same value, so it is straightforward
				else if (!var.getEntity().isMatrix()){
					if (var.getEntity().equals(v.getEntity()))
						result.addAll(generateLikelihoodFormulaOneDimensional(var, changedVariables));
					else
						throw new InvalidModelException("Variable " + 
								v.getName() + " affects variable " + var.getName());
				}
				//Two-dimensional
				else {
					//If the one-dimensional variable is the X coordinate, iterates only over
					//the list of Y coordinates
					if (var.getEntity().getXCoordinate().equals(v.getEntity()))
					{
						result.add("DO j=1, " + var.getEntity().getYCoordinate().getSize());
						result.addAll(generateLikelihoodFormulaTwoDimensional(var, changedVariables, false));
						result.add("END DO");
					}
					//If it is the Y coordinate, iterates only over the list of X coordinates
					else if (var.getEntity().getYCoordinate().equals(v.getEntity()))
					{
						// v is the row coordinate, so i stays fixed and j walks the columns,
						// giving the natural two_dim(i, j).
						result.add("DO j=1, " + var.getEntity().getXCoordinate().getSize());
						result.addAll(generateLikelihoodFormulaTwoDimensional(var, changedVariables, true));
						result.add("END DO");
					}
					else
						throw new InvalidModelException("Variable " + 
								v.getName() + " affects variable " + var.getName());
				}
			}
		}

		result.addAll(generateTransitionFormula(v));
		return result;
	}
	
	

	private static ArrayList<String> generateAcceptationFormulaTwoDimensional(Variable v)
		throws InvalidModelException, IllegalParametersException, MissingFunctionException
	{
	
		ArrayList<String> result = new ArrayList<String>();
		
		int nParameters = v.getDistribution().getNumberOfParameters();
		String[] parameters = new String[nParameters + 2];

		result.add("");
		result.add("!  P(" + v.getName() + "') / P(" + v.getName() + ")");
		result.add("");

		result.add("p_acc = 1");

		//Frequency code
		for (int i = 0; i < nParameters; i++)
		{
			Object o = v.getDistribution().getParameter(i);
			if (o instanceof Integer)
				parameters[i] = o.toString();
			else if (o instanceof Double)
				parameters[i] = o.toString() + "_dp";
			else //instance of Variable -> it depends on another variable
			{
				Variable aux = (Variable) o;
			
				if (aux.getEntity() == null){
					parameters[i] = aux.getName() + " % one_dim(1) % value"; //one-dim global
				}
				//One dimensional.
				else if (aux.getEntity().equals(v.getEntity().getYCoordinate()))
					parameters[i] = aux.getName() + " % one_dim(i) % value";
				else if (aux.getEntity().equals(v.getEntity().getXCoordinate()))
					parameters[i] = aux.getName() + " % one_dim(j) % value";
				else if (aux.getEntity().equals(v.getEntity()))
						//Two-dimensional
					parameters[i] = aux.getName() + " % two_dim(i, j) % value";
			}
		}

		//Need to calculate the probability with new_value
		parameters[nParameters] = v.getName() + " % two_dim(i, j) % new_value";
		parameters[nParameters + 1] = "new_frequency";

		result.addAll(v.getDistribution().getFreqCode(parameters));

		//Need to calculate the probability with value
		parameters[nParameters] = v.getName() + " % two_dim(i, j) % value";
		parameters[nParameters + 1] = "frequency";

		result.addAll(v.getDistribution().getFreqCode(parameters));
		result.add("p_acc = p_acc * new_frequency / frequency");
		
		//Now the terms corresponding to dependent variables are calculated
		ArrayList<Variable> affects = new ArrayList<Variable>(v.getAffectsList());
		Set<Variable> changedVariables = new HashSet<Variable>();
		Set<Variable> visited = new HashSet<Variable>();
		Variable var;
		changedVariables.add(v);
		
		//Go along all dependent variables
		for (int i = 0; i < affects.size(); i++) {
			var = affects.get(i);

			//Spatial variables are ignored
			if (var.isSpatial())
				continue;
			
			//Function. I go deep into its dependences
			else if (var.isFunctional()){
				affects.addAll(var.getAffectsList());
				changedVariables.add(var);
				continue;
			}

			//They have already been treated
			else if (var.equals(v) || visited.contains(var))
				continue;
			
			result.add("");
			result.add("! P( " + var.getName() + " | " +  v.getName() +
			 					"') / P( " + var.getName() + " | " +  v.getName() + ")");		
			result.add("");
			
			visited.add(var);
			
			//No entity
			if (var.getEntity() == null)
				throw new InvalidModelException("Two-dimensional variable " + 
							v.getName() + " affects global variable " + var.getName());
			
			//One dimensional (had to be a two-dimensional variable)
			else if (!var.getEntity().isMatrix()){
				throw new InvalidModelException("Two-dimensional variable " + 
						v.getName() + " affects one-dimensional variable " + var.getName());
			}			
			
			//Same entity and has to iterate over all elements
			else if (var.getEntity().equals(v.getEntity()))
				result.addAll(generateLikelihoodFormulaTwoDimensional(var, changedVariables, true));
			else
				throw new InvalidModelException("Variable " + v.getName() + " affects " 
						+ var.getName() + " belonging to a different entity");
		}
		
		result.addAll(generateTransitionFormula(v));
		return result;
	}
	
	
	/**
	 * Likelihood factor of one global dependent: its density under the new parameter values
	 * divided by its density under the old ones.
	 */
	private static ArrayList<String> generateLikelihoodFormulaGlobal(Variable var, Set<Variable> changedVariables)
		throws IllegalParametersException, InvalidModelException, MissingFunctionException
	{
		ArrayList<String> result = new ArrayList<String>();
		
		//Frequency code
		int nParameters = var.getDistribution().getNumberOfParameters();		
		String[] parameters = new String[nParameters + 2];
		
		for (int j = 0; j < nParameters; j++)
		{
			Object o = var.getDistribution().getParameter(j);

			if (o instanceof Integer)
				parameters[j] = o.toString();
			else if (o instanceof Double)
				parameters[j] = o.toString() + "_dp";
			else //instance of Variable -> it depends on another variable
			{
				Variable aux = (Variable) o;
				
				if (aux.getEntity() != null)
					throw new InvalidModelException("Variable " + 
							aux.getName() + " affects variable " + var.getName());
				else if (changedVariables.contains(aux))
					parameters[j] = aux.getName() + "% one_dim(1) % new_value"; //global, one-dim
				else
					parameters[j] = aux.getName() + " % one_dim(1) % value"; //global, one-dim
			}
		}

		//Need to calculate the probability with new_value
		parameters[nParameters] = var.getName() + " % one_dim(1) % value"; //global, one-dim
		parameters[nParameters + 1] = "new_frequency";

		result.addAll(var.getDistribution().getFreqCode(parameters));
		
		//Need to calculate the probability with value
		for (int j = 0; j < nParameters; j++)
			parameters[j] = parameters[j].replace("% new_value", "% value");

		parameters[nParameters + 1] = "frequency";

		result.addAll(var.getDistribution().getFreqCode(parameters));

		result.add("p_acc = p_acc * new_frequency / frequency");
		return result;
	}
	
	/**
	 * The dependent's own value is the same in numerator and denominator. Only parameters that are
	 * changed switch between new_value and value.
	 */
	private static ArrayList<String> generateLikelihoodFormulaOneDimensional(Variable var, Set<Variable> changedVariables)
		throws IllegalParametersException, InvalidModelException, MissingFunctionException
	{
		ArrayList<String> result = new ArrayList<String>();
		
		//Frequency code
		int nParameters = var.getDistribution().getNumberOfParameters();		
		String[] parameters = new String[nParameters + 2];
		boolean newValue = false;
		
		for (int j = 0; j < nParameters; j++)
		{
			Object o = var.getDistribution().getParameter(j);

			if (o instanceof Integer)
				parameters[j] = o.toString();
			else if (o instanceof Double)
				parameters[j] = o.toString() + "_dp";
			else //instance of Variable -> it depends on another variable
			{
				Variable aux = (Variable) o;
				
				newValue = false;
				if (changedVariables.contains(aux))
					newValue = true;
				
				//global
				if (aux.getEntity() == null)
				{
					if (newValue)
						parameters[j] = aux.getName() + " % one_dim(1) % new_value"; //one-dim
					else
						parameters[j] = aux.getName() + " % one_dim(1) % value"; //one-dim
				}
				//One-dimensional
				else if (aux.getEntity().equals(var.getEntity()))
				{
					if (newValue)
						parameters[j] = aux.getName() + " % one_dim(i) % new_value";
					else
						parameters[j] = aux.getName() + " % one_dim(i) % value";
				}
			}
		}

		//Need to calculate the probability with new_value
		parameters[nParameters] = var.getName() + " % one_dim(i) % value"; //one dim. Affected var. still has the old value here
		parameters[nParameters + 1] = "new_frequency";

		result.addAll(var.getDistribution().getFreqCode(parameters));
		
		//Need to calculate the probability with value
		for (int j = 0; j < nParameters; j++)
			parameters[j] = parameters[j].replace("% new_value", "% value");

		parameters[nParameters + 1] = "frequency";

		result.addAll(var.getDistribution().getFreqCode(parameters));

		result.add("p_acc = p_acc * new_frequency / frequency");

		return result;
	}
	
	
	/**
	 * goodDirection true means i is the row and j the column. False swaps them so the loop index
	 * can walk rows while v's index stays in i.
	 */
	private static ArrayList<String> generateLikelihoodFormulaTwoDimensional
		(Variable var, Set<Variable> changedVariables, boolean goodDirection)
		throws IllegalParametersException, InvalidModelException, MissingFunctionException
	{
		ArrayList<String> result = new ArrayList<String>();
		
		//Frequency code
		int nParameters = var.getDistribution().getNumberOfParameters();		
		String[] parameters = new String[nParameters + 2];
		boolean newValue = false;
		
		for (int j = 0; j < nParameters; j++)
		{
			Object o = var.getDistribution().getParameter(j);

			if (o instanceof Integer)
				parameters[j] = o.toString();
			else if (o instanceof Double)
				parameters[j] = o.toString() + "_dp";
			else //instance of Variable -> it depends on another variable
			{
				Variable aux = (Variable) o;
				
				newValue = false;
				if (changedVariables.contains(aux))
					newValue = true;
				
				parameters[j] = aux.getName();
				
				//global
				if (aux.getEntity() == null){
					if (newValue)
						parameters[j] += " % one_dim(1) % new_value";
					else
						parameters[j] += " % one_dim(1) % value";
				}
				//One-dimensional, same entity as the affected variable's Y coordinate
				else if (aux.getEntity().equals(var.getEntity().getYCoordinate()))
				{
					if (goodDirection)
						parameters[j] += " % one_dim(i)";
					else
						parameters[j] += " % one_dim(j)";
					
					if (newValue)
						parameters[j] += " % new_value";
					else
						parameters[j] += " % value";
				}
				//One-dimensional, same entity as the affected variable's X coordinate
				else if (aux.getEntity().equals(var.getEntity().getXCoordinate()))
				{
					if (goodDirection)
						parameters[j] += " % one_dim(j)";
					else
						parameters[j] += " % one_dim(i)";
					
					if (newValue)
						parameters[j] += " % new_value";
					else
						parameters[j] += " % value";
				}
				//Two-dimensional
				else if (aux.getEntity().equals(var.getEntity())){
					// Matrix parameters follow the same row and column swap as the dependent
					// itself.
					if (newValue && goodDirection)
						parameters[j] += " % two_dim(i, j) % new_value";
					else if (newValue && !goodDirection)
						parameters[j] += " % two_dim(j, i) % new_value";
					else if (!newValue && goodDirection)
						parameters[j] += " % two_dim(i, j) % value";
					else
						parameters[j] += " % two_dim(j, i) % value";
				}
			}
		}
		
		//Need to calculate the probability with new_value
		if (goodDirection)
			parameters[nParameters] = var.getName() + " % two_dim(i, j) % value";
			else
			parameters[nParameters] = var.getName() + " % two_dim(j, i) % value";
		
		parameters[nParameters + 1] = "new_frequency";

		result.addAll(var.getDistribution().getFreqCode(parameters));
		
		//Need to calculate the probability with value
		for (int j = 0; j < nParameters; j++)
			parameters[j] = parameters[j].replace("% new_value", "% value");

		parameters[nParameters + 1] = "frequency";

		result.addAll(var.getDistribution().getFreqCode(parameters));

		result.add("p_acc = p_acc * new_frequency / frequency");

		return result;
	}
	
	
	
	/**
	 * Appends the Hastings correction q(x', x) / q(x, x') for the proposal of v.
	 */
	private static ArrayList<String> generateTransitionFormula(Variable v) 
	throws IllegalParametersException, InvalidModelException, MissingFunctionException{
		ArrayList<String> result = new ArrayList<String>();
		String indexes = "";
		
		result.add("");
		result.add("! q(" + v.getName() + "', " + v.getName() + ") / q(" + v.getName() + ", " + v.getName() + "')");
		result.add("");

		//Index
		if (v.getEntity() == null)
			indexes = "one_dim(1)";
		else if (!v.getEntity().isMatrix())
			indexes = "one_dim(i)";
		else
			indexes = "two_dim(i, j)";		

		// Written with the literal first, so a null strategy falls into the independence branch
		// instead of throwing.
		if ("random walk".equals(v.getStrategy())){     
			if (v.isInteger())
				result.add("transition_int = " + v.getName() + " % " + indexes + " % new_value - " +
						v.getName() + " % " + indexes + " % value");
			else
				result.add("transition_real = " + v.getName() + " % " + indexes + " % new_value - " + 
						v.getName() + " % " + indexes + " % value");
			
			//Now transition* has the difference between the new_value and the value variables
			//I must obtain a value in the proposal distribution for both -transition and transition
			int nParameters = v.getProposal().getNumberOfParameters();
			String[] parameters = new String[nParameters + 2];
	
			for (int i = 0; i < nParameters; i++){
				Object o = v.getProposal().getParameter(i);
				if (o instanceof Integer)
					parameters[i] = o.toString();
				else if (o instanceof Double)
					parameters[i] = o.toString() + "_dp";
				else { //instance of Variable --> the parameters of the proposal have
					// to be constants, so there is some kind of mistake here
					throw new InvalidModelException
					("Error in the proposal distribution of parameter " +
					 v.getName() + ". Only constants can appear in proposal distributions.");
				}
			}

			//Need to calculate frequency of -transition*, and then of transition*)
			if (v.isInteger())
				parameters[nParameters] = "-transition_int";
			else
				parameters[nParameters] = "-transition_real";
			parameters[nParameters + 1] = "frequency";
	
			result.addAll(v.getProposal().getFreqCode(parameters));

			if (v.isInteger())
				parameters[nParameters] = "transition_int";
			else
				parameters[nParameters] = "transition_real";
			parameters[nParameters + 1] = "new_frequency";
	
			result.addAll(v.getProposal().getFreqCode(parameters));

			result.add("p_acc = p_acc * frequency / new_frequency");
		}
		else{

			int nParameters = v.getProposal().getNumberOfParameters();
			String[] parameters = new String[nParameters + 2];
	
			for (int i = 0; i < nParameters; i++){
				Object o = v.getProposal().getParameter(i);
				if (o instanceof Integer)
					parameters[i] = o.toString();
				else if (o instanceof Double)
					parameters[i] = o.toString() + "_dp";
			}

			//Need to calculate frequency of value 
			parameters[nParameters] = v.getName() + " % " + indexes + " % value";
			parameters[nParameters + 1] = "frequency";
	
			result.addAll(v.getProposal().getFreqCode(parameters));

			//and frequency of new_value
			parameters[nParameters] = v.getName() + " % " + indexes + " % new_value";
			parameters[nParameters + 1] = "new_frequency";
	
			result.addAll(v.getProposal().getFreqCode(parameters));

			result.add("p_acc = p_acc * frequency / new_frequency");
		}
		
		return result;		
	}
}
