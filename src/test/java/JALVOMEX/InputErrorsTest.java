package JALVOMEX;

import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.InvalidModelException;
import JALVOMEX.exceptions.MissingDistributionException;
import JALVOMEX.exceptions.MissingFunctionException;
import JALVOMEX.exceptions.SyntaxException;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Input files that the generator refuses, grouped by the exception that it throws.
 */
class InputErrorsTest {

	private static final String PROPOSAL = "mu independent ~ continuous_uniform(0.0, 10.0);\n";

	private static void model(String model) throws IOException {
		Workspace.model(model, PROPOSAL, "mu");
	}

	@Test
	void unknownDistribution() throws Exception {
		model("REAL mu ~ gauss(0.0, 1.0)\n");
		assertThrows(MissingDistributionException.class, Workspace::generate);
	}

	@Test
	void wrongParameterCountOrType() throws Exception {
		model("REAL mu ~ continuous_uniform(0.0)\n");
		assertThrows(IllegalParametersException.class, Workspace::generate);

		// n of the binomial is an integer: neither a real literal nor a REAL variable will do.
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\nINTEGER n ~ binomial(2.5, 0.5)\n");
		assertThrows(IllegalParametersException.class, Workspace::generate);
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\nINTEGER n ~ binomial(mu, 0.5)\n");
		assertThrows(IllegalParametersException.class, Workspace::generate);
	}

	@Test
	void invalidModel() throws Exception {
		// A name used before its declaration.
		model("REAL x ~ beta(mu, 2.0)\nREAL mu ~ continuous_uniform(0.0, 10.0)\n");
		assertThrows(InvalidModelException.class, Workspace::generate);

		// A name declared twice.
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\nENTITY mu size 2\n");
		assertThrows(InvalidModelException.class, Workspace::generate);

		// A stochastic variable without a proposal fails isOk; the message shows the variable.
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\nREAL x ~ beta(mu, 2.0)\n");
		assertTrue(assertThrows(InvalidModelException.class, Workspace::generate).getMessage()
				.contains("REAL x ~ BetaDistribution(mu, 2.0) no proposal"));
	}

	@Test
	void syntaxErrors() throws Exception {
		// A ragged data file.
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\nENTITY e \"e.txt\"\nREAL d (1)\n");
		Workspace.write("e.txt", "1.0 2.0\n3.0\n");
		assertThrows(SyntaxException.class, Workspace::generate);

		// A matrix data file that does not match the sizes of the entities it combines.
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\nENTITY a size 2\n" + 
				"ENTITY m \"m.txt\", combines(a, a)\nREAL d (*)\n");
		Workspace.write("m.txt", "1 2\n3 4\n5 6\n");
		assertThrows(SyntaxException.class, Workspace::generate);

		// A line that is neither an entity nor a variable.
		model("REAL mu ~ continuous_uniform(0.0, 10.0);\n");
		assertThrows(SyntaxException.class, Workspace::generate);

		// A proposal without its ';'.
		Workspace.model("REAL mu ~ continuous_uniform(0.0, 10.0)\n", 
				"mu independent ~ continuous_uniform(0.0, 10.0)\n", "mu");
		assertThrows(SyntaxException.class, Workspace::generate);

		// A simulation file without iterations.
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\n");
		Workspace.write("simulation.txt", "burn-in: 0\nthinning: 1\noutput: o\nsummary: s\n");
		assertThrows(SyntaxException.class, Workspace::generate);
	}

	@Test
	void userDistributionHeaderErrors() throws Exception {
		model("REAL mu ~ continuous_uniform(0.0, 10.0)\n");
		for (String header : new String[] {
				"!normal 2 real real .true.",        // the name must start with user_
				"!user_n 3 real real .true.",        // the count does not match the types
				"!user_n 2 real double .true.",      // double is not a type
				"!user_n 2 real real yes",           // the flag is not .true. or .false.
				"!user_n 1 real .true.\n!user_n 1 real .false."}) {  // defined twice
			Workspace.write("user_dist.f90", header + "\nMODULE user_dist\nEND MODULE user_dist\n");
			assertThrows(SyntaxException.class, Workspace::generate, header);
		}

		Workspace.clean();
		assertThrows(MissingFunctionException.class, Workspace::generate);
	}

	@Test
	void controlFileErrors() throws Exception {
		Workspace.copyExample();

		Workspace.write("control.txt", "model: model.txt\nmodle: model.txt\n");
		assertThrows(SyntaxException.class, () -> Generator.main(new String[] {"control.txt"}));

		// Every key but last values.
		Workspace.write("control.txt", Workspace.read("jalvomex.txt").replace("last values:", "#"));
		assertThrows(IOException.class, () -> Generator.main(new String[] {"control.txt"}));
	}

}
