/*
 * Tests archive extraction. extractJar with true leaves out META-INF, while extractZip with a null
 * filter keeps it. extractZip throws IOException for an entry whose path leads outside the target,
 * or for a file the given predicate rejects, and writes no such file.
 */
package dortanix.general.files;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipUtilsTest{
	@TempDir
	Path dir;

	/**
	 * Each entry's content is its own name, so a test can check content by path.
	 */
	private File zip(String... names) throws IOException {
		File zip=dir.resolve("test.zip").toFile();
		try(ZipOutputStream zout=new ZipOutputStream(new FileOutputStream(zip))){
			for(String name:names) {
				zout.putNextEntry(new ZipEntry(name));
				zout.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	@Test
	void extractsEntriesAndSkipsMetaInf() throws IOException {
		File zip=zip("META-INF/MANIFEST.MF", "a/b.txt");
		File jarOut=dir.resolve("jar").toFile();
		ZipUtils.extractJar(zip, jarOut, true, ZipUtils.ACCEPT_ALL_PATHS);
		assertEquals("a/b.txt", Files.readString(jarOut.toPath().resolve("a/b.txt")));
		assertFalse(new File(jarOut, "META-INF").exists());

		File zipOut=dir.resolve("zip").toFile();
		ZipUtils.extractZip(zip, zipOut, null);
		assertTrue(new File(zipOut, "META-INF/MANIFEST.MF").exists());
	}

	@Test
	void refusesPathsOutsideTargetAndPathsTheTestRefuses() throws IOException {
		File out=Files.createDirectory(dir.resolve("out")).toFile();
		// ../x would resolve to dir/x beside out; the next assertion confirms nothing was written
		// there.
		assertThrows(IOException.class, () -> ZipUtils.extractZip(zip("../x"), out, ZipUtils.ACCEPT_ALL_PATHS));
		assertFalse(dir.resolve("x").toFile().exists());

		// ok.txt passes the predicate and bad.exe fails it, which throws and leaves bad.exe
		// unwritten.
		assertThrows(IOException.class, () -> ZipUtils.extractZip(zip("ok.txt", "bad.exe"), out, f -> !f.getName().endsWith(".exe")));
		assertFalse(new File(out, "bad.exe").exists());
	}
}
