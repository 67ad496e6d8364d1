package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.AppUtils;
import data.HttpResponse;

@RunWith(RobolectricTestRunner.class)
public class ExcelConverterTest {
	@Test
	public void tabTextWrittenAsWorkbookReadsBackRowByRow() {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/book.xlsx";

		// Cells keep their text and place (an empty cell too); rows come back one a line.
		assertNull(new ExcelConverter().buildWorkbook("perro\tdog\r\ngato\t\tthe cat", path));
		HttpResponse sheet = new ExcelConverter().readSheet(path);
		assertNull(sheet.error);
		assertEquals("perro\tdog\ngato\t\tthe cat", sheet.body.trim());

		// A file that is no workbook gives an error, not an empty deck.
		assertNull(AppUtils.getInstance().writeFile(AppUtils.getInstance().toBytes("plain"), path));
		assertNotNull(new ExcelConverter().readSheet(path).error);
		new File(path).delete();
	}
}
