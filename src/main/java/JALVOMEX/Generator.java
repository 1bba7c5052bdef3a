package JALVOMEX;

import JALVOMEX.datastructures.ComputationalModel;
import JALVOMEX.datastructures.DistributionFactory;
import JALVOMEX.datastructures.Entity;
import JALVOMEX.datastructures.Variable;
import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.InvalidModelException;
import JALVOMEX.exceptions.InvalidProposalException;
import JALVOMEX.exceptions.MissingDistributionException;
import JALVOMEX.exceptions.MissingFunctionException;
import JALVOMEX.exceptions.SyntaxException;
import JALVOMEX.generator.Definitions;
import JALVOMEX.generator.FortranMain;
import JALVOMEX.generator.Input;
import JALVOMEX.generator.Output;
import JALVOMEX.generator.Proposal;
import JALVOMEX.io.ComputationalModelParser;
import JALVOMEX.io.FortranWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Scanner;

/**
 * Generator is main program that generates complete programs.
 *
 */
public class Generator {

	////////////////////////////////////////////////////////////////////////////
	// Local variables
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * The computational model used to generate the program.
	 */
	private static ComputationalModel model = null;
	
	/**
	 * Factory producing distributions as specified by user files.
	 */
	private static DistributionFactory factory = null;
	
	/**
	 * The file writer.
	 */
	private static FortranWriter writer;
	
	////////////////////////////////////////////////////////////////////////////
	// Local methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sets the computational model.
	 * 
	 * @param model The computational model.
	 */
	public static void setModel(ComputationalModel model) {
		
		// The model is kept in a static field so generateIntroduction can reach it without a
		// parameter; that makes this class hold one model per process.
		Generator.model = model;
		
	}

	////////////////////////////////////////////////////////////////////////////
	// Main methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Reads a computational model and writes the simulation program.
	 * 
	 * @param userDistFileName The name of the user distribution file.
	 * @param modelFileName The name of the model structure file.
	 * @param initialValueFileName The name of the initial value file.
	 * @param simulationFileName The name of the simulation description file.
	 * @param proposalFileName The name of the proposals file.
	 * @param updateFileName The name of the update strategy file.
	 * @param toOutputFileName The name of the to output file.
	 * @param lastValuesFileName The name of the last values file.
	 * 
	 * @throws MissingFunctionException If a distribution or function was not 
	 * fully specified.
	 * @throws IOException If a filename was missing or the files were not 
	 * correctly interpreted.
	 * @throws MissingDistributionException If a user distribution was called 
	 * when no user distribution file was specified.
	 * @throws IllegalParametersException If any specified distributions 
	 * contain illegal parameters.
	 * @throws SyntaxException If any user distribution contain errors or if 
	 * the proposal definitions were not in C-like format.
	 * @throws InvalidProposalException If the proposal for a variables was 
	 * not valid.
	 * @throws InvalidModelException If the specified model did not make sense.
	 */
	public static void writeProgram(String userDistFileName, 
			String modelFileName, 
			String initialValueFileName, 
			String simulationFileName, 
			String proposalFileName, 
			String updateFileName, 
			String toOutputFileName,
			String lastValuesFileName) 
	throws MissingFunctionException, SyntaxException, InvalidProposalException, 
	IOException, MissingDistributionException, IllegalParametersException, 
	InvalidModelException {
		
		// The old model is cleared first, so if parsing throws, generateIntroduction cannot pick
		// up a model left from an earlier call.
		model = null;
		
		// The factory is built from the user distribution file before the model is parsed, because
		// the parser receives it to resolve distributions.
		factory = new DistributionFactory(userDistFileName);
		model = ComputationalModelParser.readModel(modelFileName, 
				initialValueFileName, 
				simulationFileName, 
				proposalFileName, 
				updateFileName, 
				toOutputFileName,
				factory);
				
		// Write program.
		
		System.out.print("Writing simulation program...");
		// The last values file name is not an input to the parser, so it is set on the model here,
		// after parsing and before any generator runs.
		model.setLastValuesFileName(lastValuesFileName);
		
		// The list is built once and passed to Input, Output and FortranMain, so all three use the
		// same argument order.
		String callParameters = setCallParameters(model);
											
		// Any exception from these generators stops the rest, and the "[OK]" line below is not
		// printed.
		Definitions.generateDefinitions(model);
		
		Input.generateInput(callParameters, model);
		Output.generateOutput(callParameters, model);
		
		Proposal.generateProposal(model);
		
		FortranMain.generateMain(callParameters, model);
		
		System.out.println("\t\t\t\t\t[OK]");
		System.out.println("The program completed successfully.");
		
	}
	
	/**
	 * Sets the call parameters.
	 * 
	 * @param model The computational model.
	 * 
	 * @return A comma-separated list of the names of all global and 
	 * entity variables.
	 */
	private static String setCallParameters(ComputationalModel model) {
		
		// Read all model-defined variables.
		
		String callParameters = "";
		LinkedList<Variable> variableList = model.getVariableList();
		LinkedList<Entity> entityList = model.getEntityList();
		
		// Flag for the first name, which is written without a leading separator; for example,
		// globals a and b with one entity variable x give "a, b, x", and x alone gives "x".
		int first = 1;
		
		for (Variable variable: variableList) {
			
			if (first != 0) {
				
				callParameters = variable.getName();
				first = 0;
				continue;
				
			}   

			callParameters += ", " + variable.getName();
			
		}
		
		// Include all entity-defined variables.
		
		for (Iterator<Entity> j = entityList.iterator(); j.hasNext(); ) {
			
		    // Entity variables follow all globals, entity by entity, in list order.
		    LinkedList<Variable> entityVariableList = j.next().getVariableList();
			
			for (Variable variable: entityVariableList) {
				
				callParameters += (first != 0 ? "" : ", ") + variable.getName();
				first = 0;
				
			}
				
		}
				
		return callParameters;
		
	}
	
	/**
	 * Returns one Fortran declaration per variable, globals first and then entity variables, in
	 * the same order as setCallParameters. Integer variables get variables_int and all others
	 * variables_real. The model must already be set; the assert only runs with assertions enabled,
	 * and otherwise a null model fails at the first loop.
	 */
	public static ArrayList<String> generateIntroduction() {
				
		assert model != null;
				
		ArrayList<String> list = new ArrayList<String>();
		
		for (Variable variable : model.getVariableList()) {
						
			if (variable.isInteger()) {
			
				list.add("TYPE(variables_int), INTENT(INOUT) :: " + 
						variable.getName());
				
			} else { 
				
				list.add("TYPE(variables_real), INTENT(INOUT) :: " + 
						variable.getName());
				
			}
			
		}
		
		for (Entity entity : model.getEntityList()) {
			
			for (Variable variable : entity.getVariableList()) {
								
				if (variable.isInteger()) {
				
					list.add("TYPE(variables_int), INTENT(INOUT) :: " + 
							variable.getName());
					
				} else { 
					
					list.add("TYPE(variables_real), INTENT(INOUT) :: " + 
							variable.getName());
					
				}
				
			}
			
		}
	
		return list;
		
	}
		
	/**
	 * Main method.
	 * 
	 * @param args The user distribution, model, initial values, simulation, 
	 * proposal, update strategy, to output and last values file names, 
	 * or a JALVOMEX control file containing the same names.
	 * 
	 * @throws SyntaxException If the control file contains an invalid line.
	 * @throws IOException If any required filename is <CODE>null</CODE>.
	 */
	public static void main(String[] args) 
	throws SyntaxException, IOException {
		
		// Clears any model left in the static field before this run.
		model = null;
		
		// Filenames.
		
		String userDistFileName = null;
		String modelFileName = null;
		String initialValueFileName = null;
		String simulationFileName = null;
		String proposalFileName = null;
		String updateFileName = null;
		String toOutputFileName = null;
		String lastValuesFileName = null;
		
		// Exactly one argument (a control file) or eight (the file names) are accepted; any other
		// count exits with status 1.
		if (args.length != 8 && args.length != 1) {
			
			System.out.println("Wrong number of command-line arguments. Expected: 1 or 8: either one file with the filenames (user_dist, model, initial values, simulation, proposal, update, to output, last values) or these filenames directly.");
			System.exit(1);
			
		}

		if (args.length == 1) {
			
			// Get options from file.
			
			Scanner scanner = null;
			
			int lineCount = 0;
			
			try {
				
				// If the control file is missing, the program exits with status 1, so scanner is
				// never null below.
				scanner = new Scanner(new File(args[0]));
					
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
				System.exit(1);
				
			}
			
			// The scanner is closed whether every line is read or an invalid line throws.
			try {
			
				while (scanner.hasNextLine()) {
				
					// Lines are trimmed, so indented keys and comments still match. lineCount counts
					// every line, including skipped ones, so the error message gives the line's
					// position in the file.
					String line = scanner.nextLine().trim();
					lineCount++;
				
					// Blank lines and lines starting with '#' are ignored.
					if (line.length() == 0 || line.charAt(0) == '#') 
						continue;
				
					// Each substring offset is the length of its key; for example, "user
					// distributions:" is 19 characters. Keys are case-sensitive, and a repeated key
					// overwrites the earlier value.
					if (line.startsWith("user distributions:")) {
					
						userDistFileName = line.substring(19).trim();
						continue;
					
					}
				
					if (line.startsWith("model:")) {
					
						modelFileName = line.substring(6).trim();
						continue;
					
					}
				
					if (line.startsWith("initial values:")) {
					
						initialValueFileName = line.substring(15).trim();
						continue;
					
					}
				
					if (line.startsWith("simulation:")) {
					
						simulationFileName = line.substring(11).trim();
						continue;
					
					}
				
					if (line.startsWith("proposals:")) {
					
						proposalFileName = line.substring(10).trim();
						continue;
					
					}
				
					if (line.startsWith("update strategy:")) {
					
						updateFileName = line.substring(16).trim();
						continue;
					
					}
				
					if (line.startsWith("to output:")) {
					
						toOutputFileName = line.substring(10).trim();
						continue;
					
					}
				
					if (line.startsWith("last values:")) {
					
						lastValuesFileName = line.substring(12).trim();
						continue;
					
					}
				
					// Any other non-blank line ends the run with an exception from main, rather than
					// exiting with a status code.
					throw new SyntaxException("Invalid line in " + args[0] + 
							": (line " + lineCount + ")");
								
				}
			
			} finally {
				
				scanner.close();
				
			}
			
		} else {
			
			// Positional arguments must come in this exact order.
			userDistFileName = args[0];
			modelFileName = args[1];
			initialValueFileName = args[2];
			simulationFileName = args[3];
			proposalFileName = args[4];
			updateFileName = args[5];
			toOutputFileName = args[6];
			lastValuesFileName = args[7];
			
		}
		
		// These checks only catch keys missing from a control file; with eight arguments none is
		// null. A key given with no value yields an empty string, which passes.
		if (userDistFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"userDistFileName");
			
		}
		
		if (modelFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"modelFileName");
			
		}
		
		if (initialValueFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"initialValueFileName");
			
		}
		
		if (simulationFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"simulationFileName");
			
		}
		
		if (proposalFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"proposalFileName");
			
		}
		
		if (updateFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"updateFileName");
			
		}
		
		if (toOutputFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"toOutputFileName");
			
		}
		
		if (lastValuesFileName == null) {
			
			throw new IOException("Cannot proceed without a good " + 
					"lastValuesFileName");
			
		}
		
		System.out.println("JALVOMEX using files:");
		System.out.println("------------------------");
		System.out.println("user distributions:\t\"" + 
				userDistFileName + "\"");
		System.out.println("model:\t\t\t\"" + 
				modelFileName + "\"");
		System.out.println("initial values:\t\t\"" + 
				initialValueFileName + "\"");
		System.out.println("simulation:\t\t\"" + 
				simulationFileName + "\"");
		System.out.println("proposals:\t\t\"" + 
				proposalFileName + "\"");
		System.out.println("update strategy:\t\"" + 
				updateFileName + "\"");
		System.out.println("to output:\t\t\"" + 
				toOutputFileName + "\"");
		System.out.println("last values:\t\t\"" + 
				lastValuesFileName + "\"");
		System.out.println("------------------------");
		
		// Any failure while generating prints a stack trace and exits with status 1.
		try {
		
			// Write program.
			
			writeProgram(userDistFileName, 
					modelFileName, 
					initialValueFileName, 
					simulationFileName, 
					proposalFileName, 
					updateFileName, 
					toOutputFileName,
					lastValuesFileName);
		
		} catch (Exception e) {
			
			e.printStackTrace();
			System.exit(1);
			
		}
		
	}
	
}
