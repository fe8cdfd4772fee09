/*
 * Checks that log calls land in per-kind files under a temporary PATH_LOG folder and that
 * utilLogger passes messages to log4j. The @After step puts the static ISLOG and PATH_LOG back, so
 * later tests see the settings they started with.
 */
package vdcs.util;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vdcs.util.io.utilFile;
import vdcs.util.io.utilLogger;

public class VDCSLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read when the test instance is built, before any test changes ISLOG, so resetLog can restore
	 * it.
	 */
	private final boolean isLog = VDCSLog.ISLOG;

	@After
	public void resetLog() {
		VDCSLog.ISLOG = isLog;
		VDCSLog.PATH_LOG = null;
	}

	@Test
	public void logsGoToDailyFilesByKind() {
		VDCSLog.ISLOG = true;
		VDCSLog.PATH_LOG = tmp.getRoot().getPath() + "/";
		VDCSLog.log("hello");
		DCS.logFile("shop", "sale 1");
		VDCSException.saveError("bad", "at x");
		new VDCSException("m").logWarning();

		// toPath(null) names the file that plain VDCSLog.log writes to. Each expected entry is a
		// tab, the [note] kind, a tab, the text and a CRLF.
		assertTrue(utilFile.getFileContent(VDCSLog.toPath(null)).contains("\t[note]\thello\r\n"));
		assertTrue(utilFile.getFileContent(VDCSLog.toPath("shop")).contains("\t[note]\tsale 1"));
		assertTrue(utilFile.getFileContent(VDCSLog.toPath("e.error.{date}")).contains("]\r\nat x\r\nbad\r\n"));
		assertTrue(utilFile.getFileContent(VDCSLog.toPath("e.warning.{date}")).contains("VDCSException: m"));
	}

	@Test
	public void loggerWritesThroughLog4j() {
		StringWriter out = new StringWriter();
		Logger.getLogger("vdcs.test").addAppender(new WriterAppender(new SimpleLayout(), out));
		utilLogger.getLogger("vdcs.test").error("boom");
		assertTrue(out.toString().startsWith("ERROR - boom"));
	}
}
