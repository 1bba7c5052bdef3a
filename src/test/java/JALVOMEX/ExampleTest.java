/*
 * Runs the generator on the example's control file in a freshly emptied working directory, then
 * checks the Fortran modules it writes and the values and missing-flag files split from the data.
 * The second test also compiles the modules with user_dist.f90, runs the program and checks its
 * output, summary and last values files; each test copies the example itself, so neither depends
 * on the other.
 */
package JALVOMEX;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The README's jobs on the example: generating the program, then compiling and running it.
 */
class ExampleTest {

	@Test
	void generatesTheProgramAndSplitsTheData() throws Exception {
		Workspace.copyExample();

		Generator.main(new String[] {"jalvomex.txt"});

		assertTrue(Workspace.read("definitions.f90").contains("TYPE variables_real"));
		assertTrue(Workspace.read("input.f90").contains("SUBROUTINE read_data(mu, p, twice_mu, visits"));
		assertTrue(Workspace.read("output.f90").contains("'# Model: model.txt'"));
		assertTrue(Workspace.read("proposal.f90").contains("CASE('visits')"));
		// Each of these names must appear as a declaration ending its line in main.f90.
		for (String name : new String[] {"mu", "p", "twice_mu", "visits", "trials", "hits", 
				"yield", "level", "near"})
			assertTrue(Workspace.read("main.f90").contains(" :: " + name + "\n"), name);

		assertEquals("3 10 4 \n0 8 2 \n5 12 6 \n2 9 3 \n0 10 5 \n", Workspace.read("plots_1.txt"));
		assertEquals("0 0 0 \n1 0 0 \n0 0 0 \n0 0 0 \n1 0 0 \n", Workspace.read("plots_missing.txt"));
		// The yields flags sit in two-character fields with a leading space, because read_data
		// reads a matrix entity's flags with FMT='(I2)'.
		assertEquals(" 0 0 1\n 0 1 0\n 0 0 0\n 0 0 0\n 1 0 0\n", Workspace.read("yields_missing.txt"));
	}

	@Test
	void compilesAndRunsTheSimulation() throws Exception {
		Workspace.copyExample();
		Generator.main(new String[] {"jalvomex.txt"});

		Workspace.compile("user_dist.f90");
		String printed = Workspace.run("./simulation");

		assertTrue(printed.contains("Simulation completed successfully."), printed);
		String[] rows = Workspace.read("output.txt").split("\n");
		// Three header lines come before the data rows, the third naming the printed columns.
		assertTrue(rows[2].startsWith("# mu p twice_mu visits_1 "), rows[2]);
		// 1000 iterations, after a burn-in of 100 every tenth: 90 rows of 31 values.
		assertEquals(3 + 90, rows.length);
		assertEquals(31, rows[3].trim().split(" +").length);
		assertTrue(Workspace.read("summary.txt").startsWith("?? simulation summary\n? mu\n1000 "));
		assertTrue(Workspace.read("last_values.txt").contains("? yield 1:5 1:3\n"));
	}

}
