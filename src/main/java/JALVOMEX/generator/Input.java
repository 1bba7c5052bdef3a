/*
 * Builds the Fortran source of a module named input as a list of text lines and writes that list
 * to input.f90. generateInput emits the module header and then appends the text of three generated
 * subroutines: read_data, which loads each entity's data and missing-value files;
 * set_initial_values, which parses a legend-driven initial values file; and set_spatial, which is
 * emitted only when some entity is spatial. Each generator returns a fresh ArrayList of lines that
 * its caller concatenates. The error-check helpers at the end append IF blocks that test the
 * Fortran variable iostatus, so every generated scope that uses them declares iostatus. Fortran
 * unit 16 is reused for every file the generated code opens, and each generated block closes it
 * again on its normal path.
 */
package JALVOMEX.generator;

import JALVOMEX.Generator;
import JALVOMEX.datastructures.ComputationalModel;
import JALVOMEX.datastructures.Entity;
import JALVOMEX.datastructures.Variable;
import JALVOMEX.exceptions.SyntaxException;
import JALVOMEX.io.FortranWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Generates the file with the reading and setting
 * of input data.
 */

public class Input {

	/**
	 * This function creates the input module file and writes it to the disk.
	 * @param callParameters
	 * @param model
	 * @throws SyntaxException 
	 * @throws IOException 
	 */
	public static void generateInput(String callParameters, ComputationalModel model) throws IOException, SyntaxException {
		FortranWriter fw;
		// The output name is fixed, and the whole module is collected in list and handed to the
		// writer in a single call at the end.
		fw = new FortranWriter("input.f90");

		ArrayList<String> code; // generated code for a single function.
		ArrayList<String> list = new ArrayList<String>(); // to be written to the file.

		// Both lists come straight from the model and are passed unchanged to each subroutine
		// generator.
		LinkedList<Variable> globals = model.getVariableList();
		LinkedList<Entity> entities = model.getEntityList();
		
		list.add("MODULE input");
		list.add("USE definitions");
		list.add("IMPLICIT NONE");
		list.add("");
		list.add("CONTAINS");
		
		// The subroutines appear in the module in this order. A SyntaxException thrown here
		// propagates before fw.write runs, so this call then writes no module text.
		code = generateReadData(globals, entities, callParameters);
		list.addAll(code);
		code = generateSetInitialValues(model.getInitialValueFile(), globals, entities, callParameters);
		list.addAll(code);
		// Returns an empty list when no entity is spatial, and the module then holds only
		// read_data and set_initial_values.
		code = generateReadSpatial(model.getNeighbourCount(), entities);
		list.addAll(code);
		
		list.add("");
		list.add("END MODULE input");
		
		fw.write(list);		
	}
	
	/**
	 * Emits read_data with locals that are shared by every entity block readEntityData appends: i
	 * and j as loop indices, temp for one missing flag, next and nexts as fill counters, and
	 * datafile and missingfile as line buffers.
	 */
	private static ArrayList<String> generateReadData(LinkedList<Variable> globals, LinkedList<Entity> entities, String callParameters) throws SyntaxException {
		ArrayList<String> list = new ArrayList<String>();
		
		// callParameters is pasted verbatim as the dummy-argument list, so it must be valid Fortran
		// argument text.
		list.add("SUBROUTINE read_data(" + callParameters + ")");
		list.add("! This subroutine reads the data.");
		list.add("IMPLICIT NONE");
		list.add("");
		// The introduction lines are placed between IMPLICIT NONE and the local declarations.
		list.addAll(Generator.generateIntroduction());
		list.add("");
		list.add("INTEGER :: i, j, temp, next, iostatus");
		list.add("INTEGER, PARAMETER :: dp=SELECTED_REAL_KIND(8, 0)");
		list.add("REAL (KIND=dp), ALLOCATABLE, DIMENSION(:) :: datafile");
		list.add("INTEGER, ALLOCATABLE, DIMENSION(:) :: nexts, missingfile");
		list.add("");
		
		list.addAll(readEntityData(entities));
		
		list.add("");
		list.add("END SUBROUTINE read_data");
		list.add("");
		
		return list;
	}

	/**
	 * Entities whose data file is null contribute nothing. If no entity has a data file, read_data
	 * contains only its declarations.
	 */
	private static ArrayList<String> readEntityData(LinkedList<Entity> entities) throws SyntaxException {
		ArrayList<String> list = new ArrayList<String>();
		
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i).getDataFile() != null) {
				list.addAll(readDataFile(entities.get(i)));
			} 	
		}
		
		return list;
	}

	/**
	 * Returns the data file names corresponding
	 * to @c dataFileName, in the order of
	 * the data file and the missing values file.
	 * @param dataFileName
	 * @return
	 */
	public static String[] getNames(String dataFileName) {
		// The name is cut at its first dot. For example, "counts.csv" gives "counts_1.txt" and
		// "counts_missing.txt", "a.b.csv" gives "a_1.txt", and a name with no dot such as "counts"
		// simply gets the suffixes appended.
		String[] names = new String[2];
		
		if (dataFileName.indexOf('.') < 0) {
			names[0] = dataFileName + "_1.txt";
		} else {
			names[0] = dataFileName.substring(0, dataFileName.indexOf('.')) + "_1.txt";
		}
		
		if (dataFileName.indexOf('.') < 0) {
			names[1] = dataFileName + "_missing.txt";
		} else {
			names[1] = dataFileName.substring(0, dataFileName.indexOf('.')) + "_missing.txt";
		}
		
		return names;
	}
	
	/**
	 * Generates the code for reading a data file.
	 * @param entity
	 * @return
	 * @throws SyntaxException 
	 */
	private static ArrayList<String> readDataFile(Entity entity) throws SyntaxException {
		// The data file goes on unit 16 and the missing-value file on unit 17. A failed OPEN of
		// either stops the generated program with a "Could not open" message. Only variables
		// flagged as data are read from these files.
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<Variable> variables = new ArrayList<Variable>();
		
		String[] names = getNames(entity.getDataFile());
		String dataName = names[0];
		String missingName = names[1];
		
		list.add("OPEN(UNIT=16, FILE= '" + dataName + "', STATUS='old', IOSTAT=iostatus)");
		list.addAll(ioErrorCheck("'" + dataName + "'", true));
		
		list.add("OPEN(UNIT=17, FILE= '" + missingName + "', STATUS='old', IOSTAT=iostatus)");
		list.addAll(ioErrorCheck("'" + missingName + "'", true));
		
		for (Variable v : entity.getVariableList()) {
			if (v.isData()) {
				variables.add(v);
			}
		}
		
		// A matrix entity must have exactly one data variable. A matrix entity with zero or with
		// several data variables throws SyntaxException, and every non-matrix entity passes its
		// whole data-variable list to readDataFileFor.
		if (variables.size() == 1 && entity.isMatrix()) {
			list.addAll(readMatrixDataFor(dataName, missingName, variables.get(0)));
		} else {
			if (entity.isMatrix())
				throw new SyntaxException("multiple data variables and " +
						"matrix form entity!");
			else
				list.addAll(readDataFileFor(dataName, missingName, variables));
		}
		
		// The units are closed in reverse order of opening, so unit 16 is free again for the next
		// entity.
		list.add("CLOSE(17)");
		list.add("CLOSE(16)");
		list.add("");
		
		return list;
	}
	
	/**
	 * Reads in the data for a two-dimensional entity.
	 * @param dataName
	 * @param missingName
	 * @param variable
	 * @return
	 */
	private static ArrayList<String> readMatrixDataFor(String dataName, String missingName, Variable variable) {
		// Reads height rows, where each row of values comes from one list-directed READ into
		// two_dim(i, :). The missing-value file is then read as one I2 flag per column, and next
		// counts the missing cells recorded so far across the whole matrix.
		ArrayList<String> list = new ArrayList<String>();
		int height, width;
		
		height = variable.getEntity().getYCoordinate().getSize();
		width  = variable.getEntity().getXCoordinate().getSize();
		
		list.add("next = 1");
		list.add("");
		list.add("DO i = 1, " + height);
		list.add("");
		list.add("READ(UNIT=16, FMT=*, IOSTAT=iostatus) " + variable.getName() + " % two_dim(i, :) % value");
		// The non-open form of ioErrorCheck reports "Could not read" for any nonzero status,
		// including end of file.
		list.addAll(ioErrorCheck("'" + dataName + "'"));
		list.add("DO j = 1, " + width);
		list.add("");
		// Only the last column's read advances the record. With width 3, for example, flags 1 and
		// 2 are read non-advancing and flag 3 ends the line, so each missing-file line must hold
		// exactly width flags.
		list.add("IF (j == " + width + ") THEN");
		list.add("READ(17, FMT='(I2)', IOSTAT=iostatus) temp");
		list.add("ELSE");
		list.add("READ(17, FMT='(I2)', ADVANCE='NO', IOSTAT=iostatus) temp");
		list.add("END IF");
		list.addAll(verboseIOError("'" + missingName + "'"));
		// A flag of 1 marks the cell as not data and stores its row and column in the next free
		// row of two_dim_missing.
		list.add("IF (temp == 1) THEN");
		list.add(variable.getName() + " % two_dim(i, j) % is_data = .FALSE.");
		list.add(variable.getName() + " % two_dim_missing(next, 1) = i");
		list.add(variable.getName() + " % two_dim_missing(next, 2) = j");
		list.add("next = next + 1");
		list.add("END IF");
		
		list.add("END DO");
		list.add("END DO");
		
		return list;
	}
	
	/**
	 * width is the entity size, used as the number of lines to read, while the line length is the
	 * number of columns per line. Each variable takes one column of every line. Integer variables
	 * are rounded with NINT, so 2.6 in its column becomes 3.
	 */
	private static ArrayList<String> readDataFileFor(String dataName, String missingName, ArrayList<Variable> variables) {
		ArrayList<String> list = new ArrayList<String>();
		int width;
		
		width = variables.get(0).getEntity().getSize();		
		
		// read_data reuses these buffers for every entity, so they are released before they are
		// sized for this entity's line length. Only datafile is tested because all three are
		// allocated together.
		list.add("IF (ALLOCATED(datafile)) THEN");
		list.add("DEALLOCATE(datafile)");
		list.add("DEALLOCATE(missingfile)");
		list.add("DEALLOCATE(nexts)");
		list.add("END IF");
		list.add("ALLOCATE(datafile(1:" + variables.get(0).getEntity().getLineLength() + "))");
		list.add("ALLOCATE(missingfile(1:" + variables.get(0).getEntity().getLineLength() + "))");
		list.add("");
		// nexts holds one missing-slot counter per variable, and each counter starts at 1.
		list.add("ALLOCATE(nexts(1:" + variables.size() + "))");
		list.add("nexts = 1");
		list.add("");
		
		list.add("DO i = 1, " + width);
		list.add("READ(16, FMT=*, IOSTAT=iostatus) datafile(:)");
		list.addAll(verboseIOError("'" + dataName + "'"));
		
		for (Variable var: variables) {
			if (var.isInteger())
				list.add(var.getName() + " % one_dim(i) % value = NINT(datafile("
						+ var.getColumn() + "))");
			else
				list.add(var.getName() + " % one_dim(i) % value = (datafile("
						+ var.getColumn() + "))");
		}
		list.add("");
		list.add("READ(17, FMT=*, IOSTAT=iostatus) missingfile(:)");
		list.addAll(verboseIOError("'" + missingName + "'"));
		
		// An index loop is used so that i + 1 gives the variable's 1-based slot in nexts. The i
		// inside the generated text is the Fortran row index, which is unrelated to this Java i.
		for (int i = 0; i < variables.size(); i++) {
			Variable var = variables.get(i);
			list.add("IF(missingfile(" + var.getColumn() + ") == 1) THEN");
			list.add(var.getName() + " % one_dim(i) % is_data = .FALSE.");
			list.add(var.getName() + " % one_dim_missing(nexts(" + (i + 1) + ")) = i");
			list.add("nexts(" + (i + 1) + ") = nexts(" + (i + 1) + ") +1");
			list.add("END IF");		
			list.add("");
		}
		
		list.add("END DO");
		
		return list;
	}
	
	/**
	 * The initial values file name is baked into the generated code as a PARAMETER constant. The
	 * declared variables line, var_name, linenum, ind and the four range bounds are shared by the
	 * parsing code that readInitialValues and readVariableSpecific emit.
	 */
	private static ArrayList<String> generateSetInitialValues(String initialValuesFile, LinkedList<Variable> globals, LinkedList<Entity> entities, String callParameters) {
		ArrayList<String> list = new ArrayList<String>();

		
		list.add("");
		list.add("SUBROUTINE set_initial_values(" + callParameters + ")");
		list.add("! This subroutine reads the initial values of the parameters and sets them.");
		list.add("IMPLICIT NONE");
		list.add("");
		
		list.addAll(Generator.generateIntroduction());
		
		list.add("");
		list.add("CHARACTER(LEN=100) :: line, var_name");
		
		list.add("! HARD-CODED: the filename of the initial values file");
		list.add("CHARACTER(LEN=*), PARAMETER :: initial_values_filename='" + initialValuesFile + "'");
		list.add("INTEGER :: i, j, linenum");
		list.add("INTEGER :: vertical_start, vertical_end, horizontal_start, horizontal_end");
		list.add("INTEGER :: ind, iostatus");	
		
		// The constant's name is passed instead of its value, so error messages print the file
		// name at run time.
		list.addAll(readInitialValues("initial_values_filename", globals, entities));
		
		list.add("END SUBROUTINE set_initial_values");
		list.add("");
		
		return list;
	}
	
	private static ArrayList<String> readInitialValues(String filenameVar,LinkedList<Variable> globals, LinkedList<Entity> entities) {
		ArrayList<String> list =  new ArrayList<String>();
		
		// The OPEN statement names initial_values_filename directly, and filenameVar only feeds
		// the error checks.
		list.add("OPEN(UNIT=16, FILE=initial_values_filename, STATUS='old', IOSTAT=iostatus)");
		list.addAll(ioErrorCheck(filenameVar, true));
		
		list.add("READ (16, FMT='(A)', IOSTAT=iostatus) line");
		list.addAll(verboseIOError(filenameVar));
		list.add("linenum = 1");
		
		list.add("IF (.NOT. line == '?? initial values') THEN");
		list.add("WRITE(*, *) 'Expected initial values legend in ' , initial_values_filename");
		list.add("WRITE(*, *) 'on line 1 not found. Quitting.'");
		list.add("CLOSE(16)");
		list.add("STOP");
		list.add("END IF");
		list.add("");
		
		// Each pass reads one legend line. The matching CASE then reads the value lines that
		// follow it and advances linenum itself.
		list.add("DO WHILE (.TRUE.)");
		list.add("READ (16, FMT='(A)', IOSTAT=iostatus) line");
		list.add("");
		list.add("linenum = linenum + 1");
		list.add("");
		// End of file leaves the loop normally, and the file is closed after it. Any other read
		// error stops the program and reports the line number.
		list.add("IF (iostatus < 0) THEN");
		list.add("EXIT");
		list.add("ELSE IF (iostatus > 0) THEN");
		list.add("WRITE (*, *) 'Could not read ', initial_values_filename,', line ', linenum, '. Exiting program.'");
		list.add("STOP");
		list.add("END IF");
		list.add("");
		
		list.addAll(readVariableSpecific(globals, entities));
		
		list.add("END DO ! Ends the file-reading loop.");
		list.add("CLOSE(16)");
		
		return list;
	}
	
	private static ArrayList<String> readVariableSpecific(LinkedList<Variable> globals, LinkedList<Entity> entities) {
		ArrayList<String> list = new ArrayList<String>();
		
		
		// Blank lines and lines starting with # are skipped. Every other line must start with "?"
		// followed by one character, and that character is dropped by line(3:).
		list.add("line = TRIM(line)");
		list.add("");
		/* skip blank lines */
		list.add("IF (LEN_TRIM(line) == 0) THEN");
		list.add("CYCLE");
		list.add("END IF");
		/* skip comments */
		list.add("IF (line(1:1) == '#') THEN");
		list.add("CYCLE");
		list.add("END IF");
		list.add("");
		list.add("! now we have a \"? alpha 1:something\" at hand");
		list.add("IF (line(1:1) /= '?')  THEN");
		list.add("WRITE(*, *) 'Expected legend on line ', linenum, 'not found, quitting.'");
		list.add("STOP");
		list.add("END IF");
		list.add("");
		// For example, "? alpha 1:20" becomes "alpha 1:20", where ind is 6 and var_name is
		// "alpha", and line(7:) leaves "1:20" for the CASE to parse. If the text holds no space,
		// ind is 0 and the whole text is taken as the name.
		list.add("line = line (3:LEN_TRIM(line))");
		list.add("ind = INDEX(line, ' ')");
		list.add("IF (ind <= 1) THEN");
		list.add("var_name = line");
		list.add("ELSE");
		list.add("var_name = TRIM(line(1:ind))");
		list.add("END IF");
		list.add("line = line(LEN_TRIM(var_name)+2:LEN_TRIM(line))");
		list.add("! trim the variable name out");
		list.add("! and the trailing space");
		// The bounds are reset for every legend, so no range from a previous legend carries over.
		list.add("vertical_start   = 0");
		list.add("vertical_end     = 0");
		list.add("horizontal_start = 0");
		list.add("horizontal_end   = 0");
		
		// No CASE DEFAULT is generated. A legend with an unknown name is passed over, and its
		// value lines are then read as legend lines.
		list.add("SELECT CASE (var_name)");
		
		list.addAll(generateInitialValueCases(globals, entities));
		
		list.add("END SELECT");
		list.add("");
		
		return list;
	}
	
	/**
	 * Functional variables never get a case, and data variables get one only when they have
	 * missing values. Global variables come first, then each entity's variables in list order.
	 */
	private static ArrayList<String> generateInitialValueCases(LinkedList<Variable> globals, LinkedList<Entity> entities) {
		ArrayList<String> list = new ArrayList<String>();
		
		/* global variables */
		for (Variable v : globals) {
			if (!v.isFunctional()) {
				if (v.isData() && v.getMissingValueCount() == 0)
					continue;
				list.addAll(initialValueCaseFor(v));
				list.add("! end of case " + v.getName());
			}
		}
		
		for (Entity e : entities) {
			for (Variable v : e.getVariableList()) {
				if (!v.isFunctional()) {
					if (v.isData() && v.getMissingValueCount() == 0)
						continue;					
					list.addAll(initialValueCaseFor(v));
					list.add("! end of case " + v.getName());
				}
			}
		}		
		
		list.add("");
		
		return list;
	}
	
	/**
	 * Selects the layout by owner: no entity means a global variable, a non-matrix entity means
	 * one_dim, and a matrix entity means two_dim.
	 */
	private static ArrayList<String> initialValueCaseFor(Variable v) {
		ArrayList<String> list =  new ArrayList<String>();
		
		list.add("");

		if (v.getEntity() == null) { /* it's global */
			list.addAll(initialValueCaseGlobal(v));
		} else if (!v.getEntity().isMatrix()) {
			list.addAll(initialValueCaseOneDim(v));
		} else { /* it's two-dimensional */
			list.addAll(initialValueCaseTwoDim(v));
		}
		
		return list;
	}
	
	/**
	 * A global variable reads a single value from the next line into one_dim(1), and any range
	 * text on the legend is ignored.
	 */
	private static ArrayList<String> initialValueCaseGlobal(Variable v) {
		ArrayList<String> list = new ArrayList<String>();
		
		String name = v.getName();
		
		list.add("");
		list.add("CASE ('" + name + "')");
		list.add("READ(16, *, IOSTAT=iostatus) " + name + " % one_dim (1) % value");
		list.add("linenum = linenum + 1");
		list.add("");
		list.add("IF (iostatus < 0) THEN");
		list.add("WRITE (*, *) 'Ran out of data when reading ', initial_values_filename, '. Exiting program.'");
		list.add("STOP");
		list.add("ELSE IF (iostatus > 0) THEN");
		list.add("WRITE (*, *) 'Could not read ', initial_values_filename, ', line ', linenum, '. Exiting program.'");
		list.add("STOP");
		list.add("END IF");
		list.add("");
		list.add(name + " % one_dim(1) % initial_value_set = .TRUE.");
		list.add("");
		
		return list;
	}
	
	private static ArrayList<String> initialValueCaseOneDim(Variable v) {
		ArrayList<String> list = new ArrayList<String>();
		
		String name = v.getName();
		
		
		list.add("");
		list.add("CASE ('" + name + "')");
		list.add("! HARD-CODED:" + name + " is one-dimensional so we consider the");
		list.add("! format \"" + name + " 1:20\" for example");
		// Replacing the colon with a space lets a list-directed READ take two integers. For
		// example, "1:20" becomes "1 20", which sets the bounds 1 and 20, and the loop then reads
		// 20 value lines.
		list.add("ind = INDEX(line, ':')");
		list.add("line(ind:ind) = ' '");
		list.add("READ (line, FMT=*, IOSTAT=iostatus) vertical_start, vertical_end");
		list.addAll(veryVerboseIOError("linenum", "initial_values_filename"));
		list.add("DO i = vertical_start, vertical_end");
		list.add("READ(16, *, IOSTAT=iostatus) " + name + " % one_dim (i) % value");
		list.add("linenum = linenum +1");
		list.addAll(veryVerboseIOError("linenum", "initial_values_filename"));
		list.add(name + " % one_dim(i) % initial_value_set = .TRUE.");
		list.add("");
		list.add("END DO");

		return list;
	}
	
	private static ArrayList<String> initialValueCaseTwoDim(Variable v) {
		ArrayList<String> list = new ArrayList<String>();
		
		String name = v.getName();
		
		list.add("");
		list.add("CASE ('" + name + "')");
		list.add("! HARD-CODED: " + name + " is two-dimensional so we consider the");
		list.add("! format \"" + name + " 1:20 5:400\" for example");
		// Both colons are blanked. For example, "1:20 5:400" becomes "1 20 5 400", and each row
		// from 1 to 20 is then read with one READ into columns 5 to 400.
		list.add("DO i = 1, 2");
		list.add("ind = INDEX(line, ':')");
		list.add("line(ind:ind) = ' '");
		list.add("END DO");
		list.add("");
		list.add("READ (line, FMT=*, IOSTAT=iostatus) vertical_start, vertical_end, horizontal_start, horizontal_end");
		list.add("");
		list.addAll(veryVerboseIOError("linenum", "initial_values_filename"));
		list.add("DO i = vertical_start, vertical_end");
		list.add("READ(16, *, IOSTAT=iostatus) " + v.getName() + " % two_dim (i, horizontal_start:horizontal_end) % value");
		list.add("linenum = linenum +1");
		list.addAll(veryVerboseIOError("linenum", "initial_values_filename"));
		list.add(name + " % two_dim(i, horizontal_start:horizontal_end) % initial_value_set = .TRUE.");
		list.add("");
		list.add("END DO");

		return list;
	}
	
	/**
	 * Only the first spatial entity in list order is used. Column 1 of spatial receives the
	 * neighbour count and the following columns receive the neighbour indices. For example, a
	 * matrix row with ones at j = 2 and j = 5 gives spatial(i, 1) = 2, spatial(i, 2) = 2 and
	 * spatial(i, 3) = 5, and columns past num + 1 are not assigned.
	 */
	private static ArrayList<String> generateReadSpatial(int max_neighbours, LinkedList<Entity> entities) {
		ArrayList<String> list = new ArrayList<String>();
		Entity spatialEntity = null;
		int size = 0;
		
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i).isSpatial()) {
				spatialEntity = entities.get(i);
				break;
			}
		}
		
		if (spatialEntity == null) return list;
		
		size = spatialEntity.getSize();
		
		list.add("");
		list.add("SUBROUTINE set_spatial(spatial)");
		list.add("! sets the array describing neighbour relations");
		list.add("! according to the adjacency matrix file.");
		list.add("IMPLICIT NONE");
		list.add("");
		list.add("! HARD-CODED: the dimensions (see main)");
		list.add("INTEGER, DIMENSION(" + size + ", " + (max_neighbours + 1) + "), INTENT(OUT) :: spatial");
		list.add("INTEGER, DIMENSION(" + size + ", " + size + ") :: matrix");
		list.add("INTEGER :: iostatus, i, j, num");
		list.add("CHARACTER (LEN=*), PARAMETER :: filename='" + spatialEntity.getSpatialMatrixFile() + "'");
		list.add("");
		list.add("! HARD-CODED: the name of the adjacency matrix file ");
		list.add("");
		
		list.add("! Reads in the adjacency matrix.");
		list.add("");
		list.add("OPEN(UNIT=16, FILE=filename, STATUS='old', IOSTAT=iostatus)");
		list.addAll(ioErrorCheck("filename", true));
		list.add("DO i=1, " + size);
		list.add("READ(16, FMT=*, IOSTAT=iostatus) matrix(i, :)");
		// A failed or short read of any matrix row stops the program with a "Could not read"
		// message.
		list.addAll(ioErrorCheck("filename"));
		list.add("END DO");
		list.add("CLOSE(16)");
		list.add("");
		list.add("DO i = 1, " + size);
		list.add("num = 0");
		list.add("DO j = 1, " + size);
		list.add("IF (matrix(i, j) == 1) THEN");
		// spatial has max_neighbours + 1 columns and the next neighbour goes to column num + 2
		list.add("IF (num >= " + max_neighbours + ") THEN");
		list.add("WRITE (*, *) 'More neighbours than expected for (', i, j, '), exiting.'");
		list.add("STOP");
		list.add("END IF");
		list.add("spatial(i, num + 2) = j");
		list.add("num = num + 1");
		list.add("END IF");
		list.add("END DO");
		list.add("spatial(i, 1) = num");
		list.add("END DO");
		list.add("");
		list.add("END SUBROUTINE set_spatial");
		list.add("");
		
		return list;
	}
	
	//
	//	Here are some reusable chunks of code
	//	for error checking.
	//
	
	/**
	 * IO error checking that lets the user know where the
	 * error took place.
	 * 
	 * @param argLineNum
	 * @param argFilename
	 */
	private static ArrayList<String> veryVerboseIOError(String argLineNum, String argFilename) {
		ArrayList<String> list = new ArrayList<String>();
		
		list.add("");
		list.add("IF (iostatus < 0) THEN");
		list.add("WRITE (*, *) 'Ran out of data when reading line ', "
				+ argLineNum + ", ' in ', " + argFilename + ", '. Exiting program.'");
		list.add("STOP");
		list.add("ELSE IF (iostatus > 0) THEN");
		list.add("WRITE (*, *) 'Could not read ', " + argFilename +
				", ', line ', " + argLineNum + ", '. Exiting program.'");
		list.add("STOP");
		list.add("END IF");
		list.add("");
		
		return list;
	}
	
	/**
	 * IO error checking that lets the user know where the
	 * error took place.
	 * 
	 * @param target
	 */
	private static ArrayList<String> verboseIOError(String target) {
		ArrayList<String> list = new ArrayList<String>();
		
		list.add("");
		list.add("IF (iostatus < 0) THEN");
		list.add("WRITE (*, *) 'Ran out of data when reading ', " + target +
				", '. Exiting program.'");
		list.add("STOP");
		list.add("ELSE IF (iostatus > 0) THEN");
		list.add("WRITE (*, *) 'Could not read ', " + target +
				", '. Exiting program.'");
		list.add("STOP");
		list.add("END IF");
		list.add("");
		
		return list;
	}
	
	/**
	 * Error check on IO.
	 * 
	 * @param message
	 */
	private static ArrayList<String> ioErrorCheck(String message) {
		// Produces the read form of the check, whose message says "Could not read".
		return ioErrorCheck(message, false);
	}
	
	/**
	 * Error check on IO.
	 * 
	 * @param message
	 * @param open
	 */
	private static ArrayList<String> ioErrorCheck(String message, boolean open) {
		// Any nonzero iostatus stops the program. Unlike the verbose checks, end of file is not
		// told apart from other errors, and open selects the verb used in the message.
		ArrayList<String> list =  new ArrayList<String>();
		
		list.add("");
		list.add("IF (iostatus /= 0) THEN");
		if (open)
			list.add("WRITE (*, *) 'Could not open ', " +
					message + ", '. Exiting program.'");
		else
			list.add("WRITE (*, *) 'Could not read ', " +
					message + ", '. Exiting program.'");
		list.add("STOP");
		list.add("END IF");
		list.add("");
		
		return list;
	}

}
