package JALVOMEX.generator;

import JALVOMEX.datastructures.ComputationalModel;
import JALVOMEX.io.FortranWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Generates definitions.f90, the module with the derived types that hold every variable of the
 * generated program: variables_int for integer variables and variables_real for all others.
 */
public class Definitions {

	/**
	 * Writes definitions.f90. The types are the same for every model, since each variable
	 * allocates its own arrays in main.
	 * 
	 * @param model The computational model.
	 * @throws IOException If the file cannot be written.
	 */
	public static void generateDefinitions(ComputationalModel model) throws IOException {
		FortranWriter fw = new FortranWriter("definitions.f90");

		ArrayList<String> list = new ArrayList<String>();

		list.add("MODULE definitions");
		list.add("IMPLICIT NONE");
		list.add("");
		list.addAll(generateTypes("int", "INTEGER"));
		list.addAll(generateTypes("real", "REAL(KIND=SELECTED_REAL_KIND(8, 0))"));
		list.add("END MODULE definitions");

		fw.write(list);
	}

	/**
	 * Emits the element type and the variable type for one Fortran type. The element fields get
	 * default values, so an element that is never sampled still prints 0.
	 */
	private static ArrayList<String> generateTypes(String suffix, String type) {
		ArrayList<String> list = new ArrayList<String>();

		list.add("TYPE element_" + suffix);
		list.add(type + " :: value = 0");
		list.add(type + " :: new_value = 0");
		list.add("LOGICAL :: is_data = .TRUE.");
		list.add("LOGICAL :: initial_value_set = .FALSE.");
		list.add("INTEGER :: successful_changes = 0");
		list.add("INTEGER :: update_count = 0");
		list.add("END TYPE element_" + suffix);
		list.add("");
		// buffer has the variable's own type, because generate in proposal.f90 picks its routine
		// by the buffer's type.
		list.add("TYPE variables_" + suffix);
		list.add("TYPE(element_" + suffix + "), DIMENSION(:), ALLOCATABLE :: one_dim");
		list.add("TYPE(element_" + suffix + "), DIMENSION(:, :), ALLOCATABLE :: two_dim");
		list.add("INTEGER, DIMENSION(:), ALLOCATABLE :: one_dim_missing");
		list.add("INTEGER, DIMENSION(:, :), ALLOCATABLE :: two_dim_missing");
		list.add(type + ", DIMENSION(:), ALLOCATABLE :: buffer");
		list.add("INTEGER :: buffer_index");
		list.add("END TYPE variables_" + suffix);
		list.add("");

		return list;
	}

}
