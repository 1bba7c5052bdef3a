package JALVOMEX;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Models whose generated Fortran once did not compile, crashed or computed too little.
 */
class GeneratedFortranTest {

	@Test
	void generatedProgramsCompile() throws Exception {
		// An integer random walk, a global whose distribution depends on another global, and one
		// variable that affects two functionals.
		Workspace.model("INTEGER steps ~ discrete_uniform(0, 10)\n" + 
				"REAL mu ~ continuous_uniform(0.0, 10.0)\n" + 
				"REAL x ~ beta(mu, 2.0)\n" + 
				"REAL f1 = mu * 2\n" + 
				"REAL f2 = mu + 1\n", 
				"steps random walk ~ discrete_uniform(-1, 1);\n" + 
				"mu independent ~ continuous_uniform(0.1, 10.0);\n" + 
				"x independent ~ beta(2.0, 2.0);\n", 
				"steps mu x f1 f2");
		Workspace.generate();
		Workspace.compile("user_dist.f90");
		String main = Workspace.read("main.f90");
		assertTrue(main.contains("f1 % one_dim(1) % new_value = mu % one_dim(1) % new_value * 2"), main);
		assertTrue(main.contains("f2 % one_dim(1) % new_value = mu % one_dim(1) % new_value + 1"), main);

		// No global variables, and fewer than 100 iterations.
		Workspace.model("ENTITY e size 3\nREAL a ~ continuous_uniform(0.0, 1.0)\n", 
				"a independent ~ continuous_uniform(0.0, 1.0);\n", "a");
		Workspace.write("simulation.txt", "iterations: 50\nburn-in: 0\nthinning: 1\n" + 
				"output: out.txt\nsummary: sum.txt\n");
		Workspace.write("initial.txt", "?? initial values\n? a 1:3\n0.5\n0.5\n0.5\n");
		Workspace.generate();
		Workspace.compile("user_dist.f90");
		String printed = Workspace.run("./simulation");
		assertTrue(printed.contains("100 % of simulation complete"), printed);
		assertTrue(printed.contains("Simulation completed successfully."), printed);
	}

}
