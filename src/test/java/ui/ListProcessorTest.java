/*
 * Checks the two ways of reading a transfer list. parse resolves bare names against a base path,
 * keeps existing files and reports directories as messages. It drops missing names without any
 * message. parseToList keeps each line as written.
 */
package ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parseKeepsFilesReportsDirectoriesDropsMissing() throws Exception
	{
		File root = tmp.newFolder("root");
		String path = root.getPath() + "/";
		new File(root, "a.txt").createNewFile();
		new File(root, "b.txt").createNewFile();
		new File(root, "d").mkdir();
		// The lines are a bare name, a full path, a directory and a missing name.
		List<String> lines = Arrays.asList("a.txt", path + "b.txt", "d", "missing.txt");
		File list = tmp.newFile("transfer.list");
		Files.write(list.toPath(), lines);

		ListProcessor lp = new ListProcessor();
		lp.parse(list.getPath(), path);
		assertEquals(Arrays.asList(path + "a.txt", path + "b.txt"), lp.getFilelist());
		// Only the directory gives a message; missing.txt is dropped without one.
		assertEquals(Arrays.asList("d is a directory."), lp.getMessages());

		// Every line comes back unchanged, and the messages from the previous parse are cleared.
		lp.parseToList(list.getPath());
		assertEquals(lines, lp.getFilelist());
		assertEquals(0, lp.getMessages().size());
	}
}
