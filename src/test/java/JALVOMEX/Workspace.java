package JALVOMEX;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tests' working directory (target/work, set in pom.xml), where the generator reads and 
 * writes its files.
 */
class Workspace {

	static final Path BASE = Paths.get(System.getProperty("basedir", "../.."));

	/**
	 * Empties the working directory.
	 */
	static void clean() throws IOException {
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(""))) {
			for (Path file : files)
				Files.delete(file);
		}
	}

	/**
	 * Empties the working directory and copies the example's files into it.
	 */
	static void copyExample() throws IOException {
		clean();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(BASE.resolve("example"))) {
			for (Path file : files)
				Files.copy(file, file.getFileName());
		}
	}

	/**
	 * Empties the working directory and writes a model's files: user_dist.f90, which declares 
	 * user_n(real, real) with a generator, a model, its proposals, a sequential update strategy, 
	 * a simulation of 200 iterations and a to output file.
	 */
	static void model(String model, String proposals, String toOutput) throws IOException {
		clean();
		write("user_dist.f90", "!user_n 2 real real .true.\nMODULE user_dist\nEND MODULE user_dist\n");
		write("model.txt", model);
		write("proposals.txt", proposals);
		write("update.txt", "sequential\n");
		write("simulation.txt", "iterations: 200\nburn-in: 0\nthinning: 1\n" + 
				"output: out.txt\nsummary: sum.txt\n");
		write("to_output.txt", toOutput);
	}

	/**
	 * Generates the program of the files that model wrote.
	 */
	static void generate() throws Exception {
		Generator.writeProgram("user_dist.f90", "model.txt", "initial.txt", "simulation.txt", 
				"proposals.txt", "update.txt", "to_output.txt", "last.txt");
	}

	static void write(String name, String text) throws IOException {
		Files.write(Paths.get(name), text.getBytes());
	}

	static String read(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(name)));
	}

	/**
	 * Runs a command in the working directory; it must end with status 0.
	 * 
	 * @return What it printed.
	 */
	static String run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertTrue(process.waitFor(300, TimeUnit.SECONDS), String.join(" ", command));
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.exitValue(), printed);
		return printed;
	}

	/**
	 * Compiles the generated program with the NAG stand-in and the given user_dist module.
	 */
	static String compile(String userDist) throws IOException, InterruptedException {
		return run("gfortran", "-o", "simulation", userDist, 
				BASE.resolve("stubs/nag.f90").toString(), "definitions.f90", "input.f90", 
				"output.f90", "proposal.f90", "main.f90");
	}

}
