package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveDataFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savesLinesAndAppendsAfterReopening() throws Exception {
		String dir = folder.getRoot() + "/orders";
		SaveDataFile file = new SaveDataFile(dir, "calls.txt");
		assertEquals(dir + "/calls.txt", file.getFullPath());

		// false starts a fresh file and true appends. Each save is one line, so tel:1 and tel:2
		// survive the reopen.
		file.openFile(false);
		file.saveDataToFile("tel:1");
		file.saveDataToFile("tel:2");
		file.closeFile();
		file.openFile(true);
		file.saveDataToFile("tel:3");
		file.closeFile();

		assertEquals(List.of("tel:1", "tel:2", "tel:3"), Files.readAllLines(new File(file.getFullPath()).toPath()));
	}
}
