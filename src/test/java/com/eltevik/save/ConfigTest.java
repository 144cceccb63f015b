/*
 * Runs DatabaseConfigUtil in a separate JVM, inside a temporary directory laid out with res/raw
 * and a copy of the main sources. It then checks the generator's exit code and output, and
 * compares the config it wrote with the committed one as sets of table entries.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;

public class ConfigTest {

	/** DatabaseConfigUtil run where it finds res/raw and the sources writes the config that the app loads. */
	@Test
	public void generatorWritesTheCommittedConfig() throws Exception {
		Path dir = Files.createTempDirectory("config");
		Files.createDirectories(dir.resolve("res/raw"));
		Path sources = Paths.get("src/main/java");
		try (Stream<Path> files = Files.walk(sources)) {
			// files::iterator lets the for-each walk the stream. A walk visits each directory
			// before its contents, so a file's parent copy always exists when the file is copied.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = dir.resolve("java").resolve(sources.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		File output = dir.resolve("output.txt").toFile();
		// Same JVM and class path as the test, but the working directory is the temporary one, so
		// the generator finds res/raw and java there. Errors are merged into the one output file.
		Process generator = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				DatabaseConfigUtil.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(output).start();
		assertEquals(0, generator.waitFor());
		assertTrue(Files.readString(output.toPath()).contains("Wrote config for class com.eltevik.save.data.Partner"));
		assertEquals(tables(Paths.get("src/main/res/raw/ormlite_config.txt")),
				tables(dir.resolve("res/raw/ormlite_config.txt")));
	}

	/** The table entries, whatever order the source files were found in; the date line left out. */
	private static Set<String> tables(Path config) throws Exception {
		String text = new String(Files.readAllBytes(config)).replaceAll("# generated on .*\n", "");
		// Entries are separated by lines of ten or more '#', so splitting there into a set makes
		// the comparison independent of entry order.
		return new HashSet<String>(Arrays.asList(text.split("#{10,}\n")));
	}
}
