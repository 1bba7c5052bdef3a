package JALVOMEX.io;

import JALVOMEX.datastructures.ComputationalModel;
import JALVOMEX.datastructures.Distribution;
import JALVOMEX.datastructures.DistributionFactory;
import JALVOMEX.datastructures.Entity;
import JALVOMEX.datastructures.Equation;
import JALVOMEX.datastructures.Variable;
import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.InvalidModelException;
import JALVOMEX.exceptions.MissingDistributionException;
import JALVOMEX.exceptions.SyntaxException;
import JALVOMEX.generator.Input;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the model, simulation, proposal, update strategy and to output files into a
 * ComputationalModel. Each entity's data file is split into the values file and the missing
 * values file that the generated read_data opens.
 */
public class ComputationalModelParser {

	////////////////////////////////////////////////////////////////////////////
	// Patterns
	////////////////////////////////////////////////////////////////////////////

	/**
	 * ENTITY name ["data file"] [, combines(X, Y)] [, "adjacency file"] [size N]
	 */
	private static final Pattern ENTITY = Pattern.compile("ENTITY\\s+(\\w+)\\s*" +
			"(?:\"([^\"]*)\")?\\s*" +
			"(?:,\\s*combines\\s*\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\))?\\s*" +
			"(?:,\\s*\"([^\"]*)\")?\\s*" +
			"(?:size\\s+(\\d+))?");

	/**
	 * REAL|INTEGER name [(column) | (*)] [~ distribution(p1, ..., pk) | = expression]
	 */
	private static final Pattern VARIABLE = Pattern.compile("(REAL|INTEGER)\\s+(\\w+)\\s*" +
			"(?:\\(\\s*(\\*|\\d+)\\s*\\))?\\s*" +
			"(?:~\\s*(\\w+)\\s*\\((.*)\\)|=\\s*(.+))?");

	/**
	 * name random walk|independent ~ distribution(p1, ..., pk), with white space folded.
	 */
	private static final Pattern PROPOSAL = Pattern.compile(
			"(\\w+) (random walk|independent) ?~ ?(\\w+) ?\\((.*)\\)");

	/**
	 * A name in an expression. Letters right after a digit or a dot belong to a literal such as
	 * 1.0e5 or 2.0_dp, or to an operator such as .AND., and are not names.
	 */
	private static final Pattern NAME = Pattern.compile("(?<![\\w.])[A-Za-z_]\\w*");

	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

	private static final Pattern REAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	////////////////////////////////////////////////////////////////////////////
	// Main methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Reads a computational model from its files.
	 * 
	 * @param modelFileName The name of the model structure file.
	 * @param initialValueFileName The name of the initial value file, read by the generated 
	 * program.
	 * @param simulationFileName The name of the simulation description file.
	 * @param proposalFileName The name of the proposals file.
	 * @param updateFileName The name of the update strategy file.
	 * @param toOutputFileName The name of the to output file.
	 * @param factory The factory that resolves distribution names.
	 * 
	 * @return The computational model.
	 * 
	 * @throws IOException If a file cannot be read or a split data file written.
	 * @throws SyntaxException If a line does not follow its file's format, or a data file is 
	 * ragged.
	 * @throws InvalidModelException If a name is undeclared or declared twice, or a variable 
	 * fails Variable.isOk().
	 * @throws IllegalParametersException If a distribution gets a wrong parameter count or type.
	 * @throws MissingDistributionException If a distribution is not known.
	 */
	public static ComputationalModel readModel(String modelFileName, 
			String initialValueFileName, 
			String simulationFileName, 
			String proposalFileName, 
			String updateFileName, 
			String toOutputFileName,
			DistributionFactory factory) 
	throws IOException, SyntaxException, InvalidModelException, IllegalParametersException, 
	MissingDistributionException {

		LinkedList<Variable> variableList = new LinkedList<Variable>();
		LinkedList<Entity> entityList = new LinkedList<Entity>();
		HashMap<String, Entity> entityMapper = new HashMap<String, Entity>();
		HashMap<String, Variable> variableMapper = new HashMap<String, Variable>();

		// The entity that the variable lines belong to (null for globals), and its data rows.
		Entity entity = null;
		ArrayList<String[]> rows = null;
		int lineNumber = 0;

		for (String line : Files.readAllLines(Paths.get(modelFileName))) {

			lineNumber++;
			line = clean(line);
			String where = modelFileName + ", line " + lineNumber;

			if (line.length() == 0)
				continue;

			Matcher m = ENTITY.matcher(line);

			if (m.matches()) {

				entity = new Entity();
				entity.setName(unique(m.group(1), entityMapper, variableMapper, where));

				if (m.group(3) != null) {

					entity.setMatrix(true);
					entity.setXCoordinate(find(entityMapper, m.group(3), where));
					entity.setYCoordinate(find(entityMapper, m.group(4), where));

				}

				entity.setSpatialMatrixFile(m.group(5));
				rows = null;

				if (m.group(2) != null) {

					entity.setDataFile(m.group(2));
					rows = readData(entity);

				} else if (m.group(6) != null) {

					entity.setSize(Integer.parseInt(m.group(6)));

				} else if (!entity.isMatrix()) {

					throw new SyntaxException(where + ": entity " + entity.getName() + 
							" needs a data file or a size.");

				}

				entityList.add(entity);
				entityMapper.put(entity.getName(), entity);
				continue;

			}

			m = VARIABLE.matcher(line);

			if (!m.matches()) {

				throw new SyntaxException(where + ": \"" + line + 
						"\" is neither an ENTITY nor a variable line.");

			}

			Variable variable = new Variable();
			variable.setName(unique(m.group(2), entityMapper, variableMapper, where));
			variable.setType(m.group(1).equals("INTEGER"));
			variable.setEntity(entity);

			if (m.group(3) != null) {

				readColumn(variable, m.group(3), rows, where);

			}

			if (m.group(4) != null) {

				Distribution distribution = factory.getDistribution(m.group(4));
				setParameters(distribution, m.group(4), m.group(5), variableMapper, where);
				variable.setDistribution(distribution);

				for (int i = 0; i < distribution.getNumberOfParameters(); i++) {

					if (distribution.getParameter(i) instanceof Variable)
						link((Variable) distribution.getParameter(i), variable);

				}

			} else if (m.group(6) != null) {

				variable.setFunctional(true);
				variable.setEquation(readEquation(m.group(6).trim(), variable, variableMapper));

			}

			if (entity == null)
				variableList.add(variable);
			else
				entity.addVariable(variable);

			variableMapper.put(variable.getName(), variable);

		}

		readProposals(proposalFileName, variableMapper, factory);

		for (String name : readText(toOutputFileName).split("[\\s,]+")) {

			if (name.length() > 0)
				find(variableMapper, name, toOutputFileName).setPrinted();

		}

		String updateStrategy = readText(updateFileName).trim();

		if (!updateStrategy.equals("sequential") && !updateStrategy.equals("random")) {

			throw new SyntaxException(updateFileName + ": the update strategy must be " + 
					"sequential or random, not \"" + updateStrategy + "\".");

		}

		HashMap<String, String> simulation = new HashMap<String, String>();

		for (String line : readText(simulationFileName).split("\n")) {

			if (line.length() == 0)
				continue;

			if (line.indexOf(':') < 0) {

				throw new SyntaxException(simulationFileName + ": \"" + line + 
						"\" is not a key: value line.");

			}

			simulation.put(line.substring(0, line.indexOf(':')).trim(), 
					line.substring(line.indexOf(':') + 1).trim());

		}

		ComputationalModel model = new ComputationalModel(
				integer(simulation, "iterations", simulationFileName), 
				integer(simulation, "burn-in", simulationFileName), 
				integer(simulation, "thinning", simulationFileName), 
				simulation.containsKey("neighbours") ? 
						integer(simulation, "neighbours", simulationFileName) : 0, 
				updateStrategy, 
				variableList, 
				entityList, 
				entityMapper, 
				variableMapper, 
				modelFileName, 
				initialValueFileName, 
				setting(simulation, "output", simulationFileName), 
				setting(simulation, "summary", simulationFileName));

		for (Variable variable : model.getTopologicalVariableList()) {

			if (!variable.isOk()) {

				throw new InvalidModelException("Variable " + variable.getName() + 
						" is not consistent: " + variable);

			}

		}

		return model;

	}

	////////////////////////////////////////////////////////////////////////////
	// Local methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Drops the comment that '#' starts and the white space around the rest.
	 */
	private static String clean(String line) {

		if (line.indexOf('#') >= 0)
			line = line.substring(0, line.indexOf('#'));

		return line.trim();

	}

	/**
	 * Returns a file's lines without comments and blank lines, joined by new lines.
	 */
	private static String readText(String fileName) throws IOException {

		StringBuilder text = new StringBuilder();

		for (String line : Files.readAllLines(Paths.get(fileName))) {

			line = clean(line);

			if (line.length() > 0)
				text.append(line).append('\n');

		}

		return text.toString();

	}

	/**
	 * Returns the name if neither a variable nor an entity has it yet.
	 */
	private static String unique(String name, HashMap<String, Entity> entities, 
			HashMap<String, Variable> variables, String where) throws InvalidModelException {

		if (entities.containsKey(name) || variables.containsKey(name)) {

			throw new InvalidModelException(where + ": " + name + " is declared twice.");

		}

		return name;

	}

	/**
	 * Returns what a name was declared as; a name used before its declaration is not found.
	 */
	private static <T> T find(HashMap<String, T> declared, String name, String where) 
	throws InvalidModelException {

		if (!declared.containsKey(name)) {

			throw new InvalidModelException(where + ": " + name + " is not declared.");

		}

		return declared.get(name);

	}

	/**
	 * Records that a's value is used by v.
	 */
	private static void link(Variable a, Variable v) {

		if (a.getAffectsList().contains(v))
			return;

		a.addAffected(v);
		v.addDependence(a);

	}

	/**
	 * Reads an entity's data file, sets its size and line length, and writes the values file 
	 * (0 in place of NA) and the missing values file (1 for NA, else 0) that read_data opens. 
	 * A matrix entity's flags are written in two-character fields, as read_data reads them with 
	 * FMT='(I2)'.
	 * 
	 * @return The rows of the data file, split into values.
	 */
	private static ArrayList<String[]> readData(Entity entity) throws IOException, SyntaxException {

		ArrayList<String[]> rows = new ArrayList<String[]>();
		StringBuilder values = new StringBuilder();
		StringBuilder missing = new StringBuilder();

		for (String line : readText(entity.getDataFile()).split("\n")) {

			if (line.length() == 0)
				continue;

			String[] row = line.split("\\s+");

			if (rows.size() > 0 && row.length != rows.get(0).length) {

				throw new SyntaxException("The data file " + entity.getDataFile() + 
						" is ragged: row " + (rows.size() + 1) + " has " + row.length + 
						" values, row 1 has " + rows.get(0).length + ".");

			}

			rows.add(row);

			for (String value : row) {

				values.append(value.equals("NA") ? "0" : value).append(' ');

				if (entity.isMatrix())
					missing.append(value.equals("NA") ? " 1" : " 0");
				else
					missing.append(value.equals("NA") ? "1 " : "0 ");

			}

			values.append('\n');
			missing.append('\n');

		}

		entity.setSize(rows.size());
		entity.setLineLength(rows.size() > 0 ? rows.get(0).length : 0);

		if (entity.isMatrix() && (entity.getSize() != entity.getYCoordinate().getSize() 
				|| entity.getLineLength() != entity.getXCoordinate().getSize())) {

			throw new SyntaxException("The data file " + entity.getDataFile() + " of " + 
					entity.getName() + " must have " + entity.getYCoordinate().getSize() + 
					" rows of " + entity.getXCoordinate().getSize() + " values.");

		}

		String[] names = Input.getNames(entity.getDataFile());
		Files.write(Paths.get(names[0]), values.toString().getBytes());
		Files.write(Paths.get(names[1]), missing.toString().getBytes());

		return rows;

	}

	/**
	 * Makes the variable a data variable of the given column ("*" for the whole matrix) and 
	 * counts the NA values in it.
	 */
	private static void readColumn(Variable variable, String column, ArrayList<String[]> rows, 
			String where) throws InvalidModelException, SyntaxException {

		if (rows == null) {

			throw new InvalidModelException(where + ": " + variable.getName() + 
					" is data, but it belongs to no entity with a data file.");

		}

		if (column.equals("*") != variable.getEntity().isMatrix()) {

			throw new SyntaxException(where + ": (*) is for the data of a matrix entity, " + 
					"(column) for the data of any other entity.");

		}

		variable.setData(true);
		int index = -1;

		if (!column.equals("*")) {

			index = Integer.parseInt(column) - 1;
			variable.setColumn(index + 1);

			if (index < 0 || index >= variable.getEntity().getLineLength()) {

				throw new InvalidModelException(where + ": the data file of " + 
						variable.getEntity().getName() + " has no column " + column + ".");

			}

		}

		for (String[] row : rows) {

			for (int i = 0; i < row.length; i++) {

				if ((index < 0 || i == index) && row[i].equals("NA"))
					variable.incrementMissingValues();

			}

		}

	}

	/**
	 * Keeps an expression as tokens, each name of a declared variable a token of its own. An 
	 * expression that starts with SUM( or COUNT( is a spatial functional.
	 */
	private static Equation readEquation(String text, Variable variable, 
			HashMap<String, Variable> variables) {

		ArrayList<String> tokens = new ArrayList<String>();
		LinkedHashSet<Variable> parameters = new LinkedHashSet<Variable>();
		Matcher m = NAME.matcher(text);
		int start = 0;

		while (m.find()) {

			if (!variables.containsKey(m.group()))
				continue;

			if (m.start() > start)
				tokens.add(text.substring(start, m.start()));

			tokens.add(m.group());
			start = m.end();
			parameters.add(variables.get(m.group()));
			link(variables.get(m.group()), variable);

		}

		if (start < text.length())
			tokens.add(text.substring(start));

		variable.setSpatial(text.startsWith("SUM(") || text.startsWith("COUNT("));

		return new Equation(tokens.toArray(new String[0]), parameters.toArray(new Variable[0]));

	}

	/**
	 * Sets a distribution's parameters from their comma-separated text: integer or real literals 
	 * or names of declared variables. An integer parameter takes an integer literal or an 
	 * INTEGER variable; an integer literal for a real parameter is stored as a double.
	 */
	private static void setParameters(Distribution distribution, String name, String list, 
			HashMap<String, Variable> variables, String where) 
	throws IllegalParametersException, InvalidModelException {

		String[] parameters = list.trim().length() == 0 ? new String[0] : list.split(",");

		if (parameters.length != distribution.getNumberOfParameters()) {

			throw new IllegalParametersException(where + ": " + name + " takes " + 
					distribution.getNumberOfParameters() + " parameters, not " + 
					parameters.length + ".");

		}

		for (int i = 0; i < parameters.length; i++) {

			String parameter = parameters[i].trim();
			boolean integer = distribution.isInteger(i);

			if (NAME.matcher(parameter).matches() && 
					(!integer || find(variables, parameter, where).isInteger()))
				distribution.setParameter(i, find(variables, parameter, where));
			else if (INTEGER.matcher(parameter).matches() && integer)
				distribution.setParameter(i, Integer.parseInt(parameter));
			else if (REAL.matcher(parameter).matches() && !integer)
				distribution.setParameter(i, Double.parseDouble(parameter));
			else {

				throw new IllegalParametersException(where + ": parameter " + (i + 1) + 
						" of " + name + " must be " + (integer ? "an integer" : "a real") + 
						", not \"" + parameter + "\".");

			}

			distribution.setParameterString(i, parameter);

		}

	}

	/**
	 * Reads the proposal file: "name random walk ~ distribution(...);" or 
	 * "name independent ~ distribution(...);".
	 */
	private static void readProposals(String proposalFileName, HashMap<String, Variable> variables, 
			DistributionFactory factory) 
	throws IOException, SyntaxException, InvalidModelException, IllegalParametersException, 
	MissingDistributionException {

		String[] statements = readText(proposalFileName).split(";", -1);

		if (statements[statements.length - 1].trim().length() > 0) {

			throw new SyntaxException(proposalFileName + ": \"" + 
					statements[statements.length - 1].trim() + "\" does not end with ';'.");

		}

		for (int i = 0; i < statements.length - 1; i++) {

			String statement = statements[i].replaceAll("\\s+", " ").trim();
			Matcher m = PROPOSAL.matcher(statement);

			if (!m.matches()) {

				throw new SyntaxException(proposalFileName + ": \"" + statement + 
						"\" is not \"name random walk|independent ~ distribution(...);\".");

			}

			Variable variable = find(variables, m.group(1), proposalFileName);
			Distribution proposal = factory.getDistribution(m.group(3));
			setParameters(proposal, m.group(3), m.group(4), variables, proposalFileName);
			variable.setStrategy(m.group(2));
			variable.setProposal(proposal);

		}

	}

	/**
	 * Returns the value of a required key of the simulation file.
	 */
	private static String setting(HashMap<String, String> simulation, String key, 
			String simulationFileName) throws SyntaxException {

		if (!simulation.containsKey(key)) {

			throw new SyntaxException(simulationFileName + ": the key \"" + key + 
					":\" is missing.");

		}

		return simulation.get(key);

	}

	/**
	 * Returns the integer value of a required key of the simulation file.
	 */
	private static int integer(HashMap<String, String> simulation, String key, 
			String simulationFileName) throws SyntaxException {

		try {

			return Integer.parseInt(setting(simulation, key, simulationFileName));

		} catch (NumberFormatException e) {

			throw new SyntaxException(simulationFileName + ": the value of \"" + key + 
					":\" must be an integer.");

		}

	}

}
