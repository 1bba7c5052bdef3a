/*
 * Generates the Fortran source of a module named output and writes it to output.f90.
 * generateOutput is the entry point: it calls three private builders, each of which returns the
 * lines of one subroutine. write_output appends one line of values to an already-open unit 15 on
 * each call. write_summary and write_last_values each open their own unit, write it and close it.
 * All three build the same ordered list of model-level and entity variables, and use
 * generateCouldNotWrite and generateCouldNotOpen to stop the Fortran program when an I/O status is
 * nonzero.
 */
package JALVOMEX.generator;

import JALVOMEX.Generator;
import JALVOMEX.datastructures.ComputationalModel;
import JALVOMEX.datastructures.Entity;
import JALVOMEX.datastructures.Variable;
import JALVOMEX.io.FortranWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Output {

    /**
     * Fortran edit descriptor for every value of a non-integer variable: 15 characters wide with
     * four decimals, so it always fits the 30-character temp buffers it is written into before
     * ADJUSTL and TRIM.
     */
    public static final String realfmt = "F15.4";
    /**
     * Edit descriptor for values of variables whose isInteger() is true, and for the index text in
     * ich, jch and tempcount.
     */
    public static final String integerfmt = "I10";

    /**
     * Builds the whole module in memory and writes it in one call. callParameters is pasted
     * verbatim between the parentheses of every generated SUBROUTINE header, so it must be a valid
     * Fortran dummy-argument list for all three subroutines.
     */
    public static void generateOutput(String callParameters, ComputationalModel model) throws IOException {
        // The output file name is fixed, so each generation run replaces the same output.f90
        // through FortranWriter.
        FortranWriter fw = new FortranWriter("output.f90");

        ArrayList<String> programBuilder = new ArrayList<String>();

        programBuilder.add("MODULE output");
        programBuilder.add("USE definitions");

        programBuilder.add("IMPLICIT NONE");
        programBuilder.add("");
        programBuilder.add("CONTAINS");

        // The subroutines appear in the module in the order write_output, write_summary,
        // write_last_values, separated by blank lines and all placed after CONTAINS.
        programBuilder.addAll(generateWriteOutput(model, callParameters));
        programBuilder.add("");

        programBuilder.addAll(generateWriteSummary(model,callParameters));
        programBuilder.add("");

        programBuilder.addAll(generateWriteLastValues(model,callParameters));

        programBuilder.add("END MODULE output");

        fw.write(programBuilder);
    }

    /**
     * Builds write_output, which on its first call writes a metadata header and a keyword line of
     * column names, and on every call appends one line with the current value of each printed
     * variable. The subroutine never opens or closes unit 15, so unit 15 must already be connected
     * when it is called.
     */
    private static ArrayList<String> generateWriteOutput(ComputationalModel model, String callParameters) {
        // Model-level variables come first, then each entity's variables in entity order. The
        // header loop and the value loop both iterate this same list, so each value lines up under
        // its column name.
        ArrayList<Variable> variables = new ArrayList<Variable>();
        variables.addAll(model.getVariableList());

        for (Entity e : model.getEntityList()) {
            variables.addAll(e.getVariableList());
        }

        ArrayList<String> builder = new ArrayList<String>();


        // FORMAT I10 is used for integer variables, F15.4 for real variables

        builder.add("SUBROUTINE write_output(" + callParameters + ")");

        builder.add("IMPLICIT NONE");
        builder.addAll(Generator.generateIntroduction());
        builder.add("INTEGER :: i, j");
        builder.add("INTEGER :: iostatus");
        // filename exists here only so that the messages from generateCouldNotWrite can name the
        // file. Each of the three subroutines declares its own filename for the same reason.
        builder.add("CHARACTER (LEN=*), PARAMETER:: filename = '" + model.getOutputFileName() + "'");
        builder.add("CHARACTER (LEN=30) :: ich, jch, temp"); // ich and jch contain integer coordinates as strings
        // SAVE keeps the flag across calls. The header block below therefore runs once per program
        // run, and later calls only append value lines.
        builder.add("LOGICAL, SAVE :: written = .FALSE.");

        String format = "";

        /* Write metadata line */
		builder.add("IF(.NOT. written) THEN");
        // The model file name is spliced into a quoted Fortran literal, so a name containing a
        // single quote would break the generated source.
        builder.add("WRITE(15, FMT = *, IOSTAT = iostatus) '# Model: " + model.getModelFileName() + "'");
        builder.addAll(generateCouldNotWrite());

        /* Write the update strategy metadata */
        if (model.getUpdateStrategy().equals("sequential")){

            // The iteration count is taken from the model at generation time and compiled into the
            // Fortran as a literal.
            builder.add("WRITE(15, FMT = *, IOSTAT = iostatus) '# Update strategy: sequential, iterations: ', " + model.getIterations());
            builder.addAll(generateCouldNotWrite());
        }
        else{
            // Any update strategy string other than exactly "sequential" lands here and is
            // reported as random.
            builder.add("WRITE(15, FMT = *, IOSTAT = iostatus) '# Update strategy: random'");
            builder.addAll(generateCouldNotWrite());
        }


        /* Write keyword line */
        /* The names of printed variables are written to the keyword line. A variable that has no associated entity is a scalar
         * and its name is written followed by a space. Otherwise the entity has one or two dimensions, and a loop is
         * written along those dimensions, writing the variable name + "_" + position indices + space.
         * The position indices are first written to character variables and then adjusted and trimmed.
		 */

        builder.add("WRITE(15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) '# '");
        // Unprinted variables get neither a column name nor a value. Scalars give one name. For a
        // vector entity of size 3, a variable x yields the names "x_1 x_2 x_3 ", with each index
        // written with I10 and then left-adjusted and trimmed.
        for (Variable v : variables) {
            if (!v.isPrinted()) continue;
            if (v.getEntity() == null) {
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) '" + v.getName() + " '");
                builder.addAll(generateCouldNotWrite());
                continue;
            } else if (!v.getEntity().isMatrix()) {
                builder.add("DO i = 1, " + v.getEntity().getSize());
                builder.add("WRITE (ich, FMT='(I10)') i");
                builder.add("ich = ADJUSTL(ich)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) '" + v.getName() + "_'");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) TRIM(ich)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) ' '");
                builder.addAll(generateCouldNotWrite());
                builder.add("END DO");
                continue;
            } else {
                // For a matrix entity, j runs over the X coordinate and i over the Y coordinate
                // with i innermost. With X size 2 and Y size 3, a variable m yields m_1_1 m_2_1
                // m_3_1 m_1_2 m_2_2 m_3_2, with the i index printed first.
                builder.add("DO j = 1, " + v.getEntity().getXCoordinate().getSize());
                builder.add("DO i = 1, " + v.getEntity().getYCoordinate().getSize());
                builder.add("WRITE (ich, FMT='(I10)') i");
                builder.add("ich = ADJUSTL(ich)");
                builder.add("WRITE (jch, FMT='(I10)') j");
                builder.add("jch = ADJUSTL(jch)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) '" + v.getName() + "_'");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) TRIM(ich)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) '_'");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) TRIM(jch)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) ' '");
                builder.addAll(generateCouldNotWrite());
                builder.add("END DO");
                builder.add("END DO");
                continue;
            }
        }

        // A list-directed WRITE advances the record, which ends the keyword line that the
        // preceding ADVANCE='NO' writes left open.
        builder.add("WRITE(15, FMT = *, IOSTAT = iostatus) ' '");
		builder.addAll(generateCouldNotWrite());
		// Setting the flag only after the full header is written means a failed header write stops
		// the program before the flag changes.
		builder.add("written = .TRUE.");
		builder.add("END IF");

        /* Now write the values of printed variables to output file */
        for (Variable v : variables) {
            if (!v.isPrinted()) continue;
            // The descriptor is chosen per variable, so integer and real columns can appear on the
            // same line.
            if (v.isInteger()) {
                format = integerfmt;
            } else {
                format = realfmt;
            }
            if (v.getEntity() == null) {
                // A scalar is still accessed through the one_dim array, at element 1.
                builder.add("WRITE (temp, FMT='(" + format + ")') " + v.getName() + " % one_dim(1) % value");
                builder.add("temp = ADJUSTL(temp)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) TRIM(temp)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) ' '"); // write a space
                builder.addAll(generateCouldNotWrite());
            } else if (!v.getEntity().isMatrix()) {
                builder.add("DO i = 1, " + v.getEntity().getSize());
                builder.add("WRITE (temp, FMT='(" + format + ")') " + v.getName() + " % one_dim(i) % value");
                builder.add("temp = ADJUSTL(temp)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) TRIM(temp)");
				builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) ' '"); // write a space
				builder.addAll(generateCouldNotWrite());
				builder.add("END DO");
            } else {
                // The loop nesting and index order match the keyword loop above, so the value
                // printed for two_dim(i, j) sits under the name with the i index first.
                builder.add("DO j = 1, " + v.getEntity().getXCoordinate().getSize());
                builder.add("DO i = 1, " + v.getEntity().getYCoordinate().getSize());
                builder.add("WRITE (temp, FMT='(" + format + ")') " + v.getName() + " % two_dim(i, j) % value");
                builder.add("temp = ADJUSTL(temp)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) TRIM(temp)");
                builder.add("WRITE (15, FMT='(A)', ADVANCE = 'NO', IOSTAT = iostatus) ' '"); // write a space
                builder.addAll(generateCouldNotWrite());
                builder.add("END DO");
                builder.add("END DO");
            }
        }

        // Finish the line in the end.

		builder.add("WRITE (15, FMT='(A)', ADVANCE = 'YES', IOSTAT = iostatus) ' '");
		builder.addAll(generateCouldNotWrite());
        builder.add("END SUBROUTINE write_output");

        return builder;
    }

    // summary file
    private static ArrayList<String> generateWriteSummary(ComputationalModel model,String callParameters){

        ArrayList<Variable> variables;
        variables = new ArrayList<Variable>();

        // The variable order is the same as in write_output, so summary sections follow the column
        // order of the output file.
        variables.addAll(model.getVariableList());

        for (Entity e: model.getEntityList()) {
            variables.addAll(e.getVariableList());
        }

        ArrayList<String> builder = new ArrayList<String>();

        builder.add("SUBROUTINE write_summary(" + callParameters +")");
		builder.add("IMPLICIT NONE");
		builder.addAll(Generator.generateIntroduction());
        builder.add("INTEGER :: iostatus, i, j");
        builder.add("CHARACTER(LEN=*), PARAMETER :: filename = '" + model.getSummaryFileName() + "'");
        builder.add("CHARACTER(LEN=30) :: ich, jch, temp, tempcount");
        // Unit 21 is opened and closed inside the same call, so this subroutine does not depend on
        // any other unit being connected.
        builder.add("OPEN(UNIT=21, FILE=filename, IOSTAT = iostatus)");
        builder.addAll(generateCouldNotOpen());
        builder.add("WRITE(21, '(A)', IOSTAT = iostatus) '?? simulation summary'");
        builder.addAll(generateCouldNotWrite());
        for(Variable v: variables){
            if (!v.isPrinted()) continue;
            String variableName = v.getName();
            // Every printed variable gets a "? name" line. Vector and matrix variables then get an
            // extra "? name_i" or "? name_i_j" line before each element's figures.
            builder.add("WRITE(21, '(A)', IOSTAT = iostatus) '? " + variableName + "'");
			builder.addAll(generateCouldNotWrite());
			if (model.getUpdateStrategy().equals("sequential")){
                // In sequential mode every element is updated once per iteration, so the iteration
                // count serves as the denominator. For example, 25 successful changes over 100
                // iterations gives REAL(25)/100 = 0.25, which prints as the line "100 0.2500".
                int iterations = model.getIterations();
                if (v.getEntity()==null) {
                    //1D
					builder.add("WRITE(temp, FMT = '(F15.4)', IOSTAT = iostatus) REAL(" + variableName + " % one_dim(1) % successful_changes)/" + iterations);
					builder.add("temp = ADJUSTL(temp)");
					// The count printed here is the iteration literal fixed at generation time,
					// not a value read at run time.
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) '" + iterations + "'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) ' '");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='YES', IOSTAT = iostatus) TRIM(temp)");
					builder.addAll(generateCouldNotWrite());
                } else if (!v.getEntity().isMatrix()) {
                    //1D Vector
					builder.add("DO i=1, " + v.getEntity().getSize());
					builder.add("WRITE (ich, FMT='(I10)') i");
					builder.add("ich = ADJUSTL(ich)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) '? " + variableName + "_'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='YES', IOSTAT = iostatus) TRIM(ich)");
					builder.addAll(generateCouldNotWrite());
					builder.add("WRITE(temp, FMT = '(F15.4)', IOSTAT = iostatus) REAL(" + variableName + " % one_dim(i) % successful_changes)/" + iterations);
					builder.add("temp = ADJUSTL(temp)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) '" + iterations + "'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) ' '");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='YES', IOSTAT = iostatus) TRIM(temp)");
					builder.addAll(generateCouldNotWrite());
					builder.add("END DO");
                } else {
                    //2D Matrix
					builder.add("DO j=1, " + v.getEntity().getXCoordinate().getSize());
					builder.add("DO i=1, " + v.getEntity().getYCoordinate().getSize());
					builder.add("WRITE (ich, FMT='(I10)') i");
					builder.add("ich = ADJUSTL(ich)");
					builder.add("WRITE (jch, FMT='(I10)') j");
					builder.add("jch = ADJUSTL(jch)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) '? " + variableName + "_'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) TRIM(ich)"); // no advancing
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) '_'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='YES', IOSTAT = iostatus) TRIM(jch)");
					builder.addAll(generateCouldNotWrite());
					builder.add("WRITE(temp, FMT = '(F15.4)', IOSTAT = iostatus) REAL(" + variableName + " % two_dim(i, j) % successful_changes)/" + iterations);
					builder.add("temp = ADJUSTL(temp)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) '" + iterations + "'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) ' '");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='YES', IOSTAT = iostatus) TRIM(temp)");
					builder.addAll(generateCouldNotWrite());
					builder.add("END DO");
					builder.add("END DO");
                }

            } else {
                // random update strategy
                if (v.getEntity()==null) {
                    //1D
                    // tempcount is used for the update count, temp for the ratio of successful changes
					builder.add("WRITE(tempcount, FMT = '(I10)', IOSTAT = iostatus) " + variableName + " % one_dim(1) % update_count");
					builder.add("tempcount = ADJUSTL(tempcount)");
					builder.add("WRITE(temp, FMT = '(F15.4)', IOSTAT = iostatus) REAL(" + variableName + " % one_dim(1) % successful_changes)/ " + variableName + " % one_dim(1) % update_count");
					builder.add("temp = ADJUSTL(temp)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) TRIM(tempcount)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) ' '");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='YES', IOSTAT = iostatus) TRIM(temp)");
					builder.addAll(generateCouldNotWrite());
                } else if (!v.getEntity().isMatrix()) {
                    //1D vector
					builder.add("DO i=1, " + v.getEntity().getSize());
					builder.add("WRITE (ich, FMT='(I10)') i");
					builder.add("ich = ADJUSTL(ich)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) '? " + variableName + "_'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='YES', IOSTAT = iostatus) TRIM(ich)");
					builder.addAll(generateCouldNotWrite());
					// tempcount is used for the update count, temp for the ratio of successful changes
					builder.add("WRITE(tempcount, FMT = '(I10)', IOSTAT = iostatus) " + variableName + " % one_dim(i) % update_count");
					builder.add("tempcount = ADJUSTL(tempcount)");
					builder.add("WRITE(temp, FMT = '(F15.4)', IOSTAT = iostatus) REAL(" + variableName + " % one_dim(i) % successful_changes)/ " + variableName + " % one_dim(i) % update_count");
					builder.add("temp = ADJUSTL(temp)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) TRIM(tempcount)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) ' '");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='YES', IOSTAT = iostatus) TRIM(temp)");
					builder.addAll(generateCouldNotWrite());
					builder.add("END DO");
                } else {
                    //2D Matrix
					builder.add("DO j=1, " + v.getEntity().getXCoordinate().getSize());
					builder.add("DO i=1, " + v.getEntity().getYCoordinate().getSize());
					builder.add("WRITE (ich, FMT='(I10)') i");
					builder.add("ich = ADJUSTL(ich)");
					builder.add("WRITE (jch, FMT='(I10)') j");
					builder.add("jch = ADJUSTL(jch)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) '? " + variableName + "_'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) TRIM(ich)"); // no advancing
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='NO', IOSTAT = iostatus) '_'");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE='YES', IOSTAT = iostatus) TRIM(jch)");
					builder.addAll(generateCouldNotWrite());
					// tempcount is used for the update count, temp for the ratio of successful changes
					builder.add("WRITE(tempcount, FMT = '(I10)', IOSTAT = iostatus) " + variableName + " % two_dim(i, j) % update_count");
					builder.add("tempcount = ADJUSTL(tempcount)");
					builder.add("WRITE(temp, FMT = '(F15.4)', IOSTAT = iostatus) REAL(" + variableName + " % two_dim(i, j) % successful_changes)/ " + variableName + " % two_dim(i, j) % update_count");
					builder.add("temp = ADJUSTL(temp)");
					// write count, space, and then the ratio
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) TRIM(tempcount)");
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='NO', IOSTAT = iostatus) ' '"); // write white space as a separator
					builder.add("WRITE(21, FMT = '(A)', ADVANCE ='YES', IOSTAT = iostatus) TRIM(temp)");
					builder.addAll(generateCouldNotWrite());
					builder.add("END DO");
					builder.add("END DO");
                }
            }
        }
		// CLOSE makes sure the summary is flushed on each call, since the file is reopened on the
		// next one.
		builder.add("CLOSE(21)");
        builder.add("END SUBROUTINE write_summary");

        return builder;
    }

    /**
     * Returns an IF block that prints the file name and stops the program when iostatus is
     * nonzero. The block reads iostatus as left by the most recent statement that set it, and it
     * only compiles inside a subroutine that declares both iostatus and filename.
     */
    private static ArrayList<String> generateCouldNotWrite() {
        ArrayList<String> builder = new ArrayList<String>();
        builder.add("IF (iostatus /= 0) THEN");
        builder.add("WRITE (*, *) 'Could not write to ', filename, '. Exiting program.'");
        builder.add("STOP");
        builder.add("END IF");
        return builder;
    }

    /**
     * Same pattern as generateCouldNotWrite but with an open-failure message. It is placed
     * directly after each OPEN so that iostatus still holds the status of the OPEN.
     */
    private static ArrayList<String> generateCouldNotOpen() {
        ArrayList<String> builder = new ArrayList<String>();
        builder.add("IF (iostatus /= 0) THEN");
        builder.add("WRITE (*, *) 'Could not open ', filename, '. Exiting program.'");
        builder.add("STOP");
        builder.add("END IF");
        return builder;
    }


    // last values file
    private static ArrayList<String> generateWriteLastValues(ComputationalModel model,String callParameters) {

        // Builds write_last_values, which writes each kept variable as a "? name" keyword line
        // followed by its values, one per line for scalars and vectors, and one row per line for
        // matrices.
        ArrayList<Variable> variables;
        variables = new ArrayList<Variable>();

        variables.addAll(model.getVariableList());

        for (Entity e: model.getEntityList()) {
            variables.addAll(e.getVariableList());
        }


        ArrayList<String> builder = new ArrayList<String>();

        builder.add("SUBROUTINE write_last_values(" + callParameters +")");
        builder.add("IMPLICIT NONE");
        builder.addAll(Generator.generateIntroduction());
        builder.add("INTEGER :: iostatus, i, j");
        builder.add("CHARACTER (LEN=*), PARAMETER :: filename = '" + model.getLastValuesFileName() + "'");
        builder.add("CHARACTER (LEN=30) :: temp");
        builder.add("OPEN(UNIT=20, FILE=filename, IOSTAT = iostatus)");
		builder.addAll(generateCouldNotOpen());
		String format;

        for(Variable v: variables){
            // Functional variables are never written. Data variables are written only when their
            // missing value count is nonzero; every other variable is always written, whether or
            // not it is printed.
            if(v.isFunctional() || (v.isData() && v.getMissingValueCount() == 0)){
                // doesn't exist in this file, skip
                continue;
            }

            if (v.isInteger()){
                format = integerfmt;
            } else {
                format = realfmt;
            }

            String variableName = v.getName();
            if (v.getEntity()==null){
                // one value
                builder.add("WRITE(20, '(A)', IOSTAT = iostatus) '? " + variableName + "'");
                builder.addAll(generateCouldNotWrite());
                // No space separates the IOSTAT clause from the variable name, which Fortran
                // accepts because the closing parenthesis ends the control list.
                builder.add("WRITE(temp, FMT='(" + format + ")', IOSTAT = iostatus)" + variableName + " % one_dim(1) % value");
                builder.add("temp = ADJUSTL(temp)");
                builder.add("WRITE(20, '(A)', IOSTAT = iostatus) TRIM(temp)");
				builder.addAll(generateCouldNotWrite());
			}else {
                //more than one value
                // keyword line: name start:end
                if (!v.getEntity().isMatrix()){
                    //1D
                    int size = v.getEntity().getSize();
					// For a vector of size 4 named v, the keyword line is "? v 1: 4", with a space
					// after the colon. The matrix form below has no such space.
					builder.add("WRITE(20, '(A)', IOSTAT = iostatus) '? " + variableName + " 1: " + size + "'");
					builder.addAll(generateCouldNotWrite());
					builder.add("DO i = 1, " + size);
					builder.add("WRITE(temp, FMT='(" + format + ")', IOSTAT = iostatus)" + variableName + " % one_dim(i) % value");
					builder.add("temp = ADJUSTL(temp)");
					builder.add("WRITE(20, '(A)', IOSTAT = iostatus) TRIM(temp)");
					builder.addAll(generateCouldNotWrite());
					builder.add("END DO");
                }else{
                    //2D
                    int size_y = v.getEntity().getYCoordinate().getSize();
                    int size_x = v.getEntity().getXCoordinate().getSize();
					// The Y size comes first in the range line. With Y size 3 and X size 2, a
					// matrix m gets "? m 1:3 1:2" followed by 3 lines of 2 values each.
					builder.add("WRITE(20, '(A)', IOSTAT = iostatus) '? " + variableName + " 1:" + size_y + " 1:" + size_x + "'");
					builder.addAll(generateCouldNotWrite());
					// i runs over Y in the outer loop and j over X in the inner loop. Rows
					// therefore follow the first index of two_dim, which is the opposite nesting
					// from the write_output column order.
					builder.add("DO i = 1, " + size_y);
					builder.add("DO j = 1, " + size_x);
					builder.add("WRITE(temp, FMT='(" + format + ")', IOSTAT = iostatus)" + variableName + " % two_dim(i, j) % value");
					builder.add("temp = ADJUSTL(temp)");
					builder.add("WRITE(20, '(A)', IOSTAT = iostatus, ADVANCE='NO') TRIM(temp)");
					builder.add("WRITE(20, '(A)', IOSTAT = iostatus, ADVANCE='NO') ' '"); // space
					builder.addAll(generateCouldNotWrite());
					builder.add("END DO");
					// This advancing write ends each matrix row, so every row appears on its own
					// line, each with a trailing space.
					builder.add("WRITE(20, '(A)', IOSTAT = iostatus, ADVANCE='YES') ' '");
					builder.add("END DO");
                }
            }
			
        }
		// Unit 20 is opened and closed inside each call, so every call rewrites the last-values
		// file from the start.
		builder.add("CLOSE(20)");
        builder.add("END SUBROUTINE write_last_values");

        return builder;
    }
}
