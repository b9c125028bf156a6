package transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a JVM of its own, as its users start it, and returns what it printed.
 */
public class RunMain {
	public static String run(String mainClass) throws Exception
	{
		return run(mainClass, 0);
	}

	public static String run(String mainClass, int status) throws Exception
	{
		File out = File.createTempFile("main", ".out");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		// The process is killed before its output is read, so a hung main still shows what it
		// printed.
		p.destroyForcibly();
		String s = new String(Files.readAllBytes(out.toPath()));
		// Checked before exitValue, which throws for a process that has not ended.
		assertTrue(mainClass + " did not end:\n" + s, ended);
		assertEquals(s, status, p.exitValue());
		return s;
	}
}
