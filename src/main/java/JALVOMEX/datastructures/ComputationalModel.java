package JALVOMEX.datastructures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * ComputationalModel is class that contains all data needed to construct a model.
 * <P>
 * 
 *
 */
public class ComputationalModel {

	////////////////////////////////////////////////////////////////////////////////
	// Local variables
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Number of iterations.
	 */
	private int iterations;
	
	/**
	 * Number of iterations in the conditioning phase.
	 */
	private int burnIn;
	
	/**
	 * Number of iterations between storage.
	 */
	private int thinning;
	
	/**
	 * The maximum number of neighbours per element.
	 */
	private int maxSpatialNeighbours;
	
	/**
	 * The update strategy.
	 */
	private String updateStrategy;
	
	/**
	 * The model file name.
	 */
	private String modelFile;
	
	/**
	 * The initial value file name.
	 */
	private String initialValueFile;

	/**
	 * The output value file name.
	 */
	private String outputFile;
	
	/**
	 * The summary value file name.
	 */
	private String summaryFile;
	
	/**
	 * The name of the last values file.
	 */
	private String lastValuesFileName;
	
	/**
	 * The list of global variables.
	 */
	private LinkedList<Variable> variableList;
	
	/**
	 * The list of entities.
	 */
	private LinkedList<Entity> entityList;
	
	/**
	 * An entity mapper.
	 */
	private HashMap<String, Entity> entityMapper;
	
	/**
	 * A variable mapper.
	 */
	private HashMap<String, Variable> variableMapper;
	
	/**
	 * A list of all variables (both global and those belonging to entities) 
	 * that are sorted topologically.
	 */
	private ArrayList<Variable> topologicalVariableList;
	
	////////////////////////////////////////////////////////////////////////////////
	// Local methods
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor for the ComputationalModel class.
	 * 
	 * @param iterations The number of iterations.
	 * @param burnIn The number of iterations in the burn-in.
	 * @param thinning The number of iterations between storage.
	 * @param maxSpatialNeighbours The maximum number of neighbours per element.
	 * @param updateStrategy The update strategy.
	 * @param variableList The variables in the global definition.
	 * @param entityList Entity definitions.
	 * @param entityMapper Mapping of entity names to definitions.
	 * @param variableMapper Mapping of variable names to definitions.
	 * @param modelFile The model structure file.
	 * @param initialValueFile The initial values.
	 * @param outputFile The output file (for every time-point).
	 * @param summaryFile The output file (for the summarized result).
	 */
	public ComputationalModel(
			int iterations, 
			int burnIn, 
			int thinning, 
			int maxSpatialNeighbours,
			String updateStrategy, 
			LinkedList<Variable> variableList, 
			LinkedList<Entity> entityList, 
			HashMap<String, Entity> entityMapper, 
			HashMap<String, Variable> variableMapper, 
			String modelFile, 
			String initialValueFile, 
			String outputFile, 
			String summaryFile) {
		
		// Stores the given lists and maps by reference, and the getters return them directly, so
		// changes made by callers are seen by the model.
		this.iterations = iterations;
		this.burnIn = burnIn;
		this.thinning = thinning;
		this.maxSpatialNeighbours = maxSpatialNeighbours;
		this.updateStrategy = updateStrategy;
		this.variableList = variableList;
		this.entityList = entityList;
		this.entityMapper = entityMapper;
		this.variableMapper = variableMapper;
		this.modelFile = modelFile;
		this.initialValueFile = initialValueFile;
		this.outputFile = outputFile;
		this.summaryFile = summaryFile;
		
		// Add all local and global variables to topologicalVariableList.
		topologicalVariableList = new ArrayList<Variable>();
		// Built once here: globals first, then each entity's variables in the order given. Nothing
		// is sorted here, and variables added to these lists later are not included.
		topologicalVariableList.addAll(variableList);
		
		for (Entity entity : entityList) {
			
			topologicalVariableList.addAll(entity.getVariableList());
			
		}
				
	}
	
	public int getIterations() {
		
		return iterations;
		
	}
	
	public int getBurnIn() {
		
		return burnIn;
		
	}
	
	public int getThinning() {
		
		return thinning;
		
	}

	/**
	 * Returns maxSpatialNeighbours.
	 */
	public int getNeighbourCount() {
		
		return maxSpatialNeighbours;
		
	}
	
	public String getUpdateStrategy() {
		
		return updateStrategy;
		
	}
	
	public LinkedList<Variable> getVariableList() {
		
		return variableList;
		
	}

	public LinkedList<Entity> getEntityList() {
		
		return entityList;
		
	}
	
	public HashMap<String, Variable> getVariableMapper() {
		
		return variableMapper;
		
	}
	
	public HashMap<String, Entity> getEntityMapper() {
		
		return entityMapper;
		
	}
		
	/**
	 * Each getter pair (getModelFile/getModelFileName, getOutputFile/getOutputFileName, and so on)
	 * returns the same field.
	 */
	public String getModelFileName() {
		
		return modelFile;
		
	}
	
	public String getModelFile() {
		
		return modelFile;
		
	}
	
	public String getOutputFileName() {
		
		return outputFile;
		
	}
	
	public String getOutputFile() {
		
		return outputFile;
		
	}
	
	public String getInitialValueFile() {
		
		return initialValueFile;
		
	}
	
	public String getInitialValueFileName() {
		
		return initialValueFile;
		
	}
	
	public String getSummaryFile() {
		
		return summaryFile;
		
	}
	
	public String getSummaryFileName() {
		
		return summaryFile;
		
	}
		
	/**
	 * Sets the last values file name. 
	 * 
	 * @param lastValuesFileName The name of the last values file.
	 */
	public void setLastValuesFileName(String lastValuesFileName) {
		
		// Not set by the constructor, so it is null until this is called; Generator calls it right
		// after parsing.
		this.lastValuesFileName = lastValuesFileName;
		
	}
	
	/**
	 * Retrieves the name of the last values file.
	 * 
	 * @return The name of the last values file.
	 */
	public String getLastValuesFileName() {
		
		return lastValuesFileName;
		
	}
	
	/**
	 * Returns all variables as a list sorted topologically.
	 * 
	 * @return A list of all variables in the model, sorted topologically.
	 */
	public ArrayList<Variable> getTopologicalVariableList() {
		
		return topologicalVariableList;
		
	}
	
	/**
	 * Returns the computational model description as a String.
	 * 
	 * @return The computational model description as a String.
	 */
	public String toString() {
		
		// The summary leaves out the neighbour count and every file name except the model file.
		String string = "";
		
		string += "Model summary:\n";
		
		string += "File name: " + modelFile + "\n";
		string += "Iterations: " + iterations + "\n";
		string += "Burn-in: " + burnIn + "\n";
		string += "Thinning: " + thinning + "\n";
		string += "Update strategy: " + updateStrategy + "\n";
		string += "Structure: " + "\n";
		string += "\tGlobal variables: " + "\n";
		
		for (Variable variable : variableList) {
			
			string += "\t" + variable + "\n";
			
		}
		
		for (Entity entity : entityList) {
			
			string += entity + "\n";
			
		}
				
		return string;
		
	}
	
}
