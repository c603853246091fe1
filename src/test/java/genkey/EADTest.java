/*
 * Each test runs genkey.EAD in a child JVM loaded from target/classes, setting its working
 * directory and the OpenSSL command it uses. It then checks the key, modulus and XML files EAD
 * leaves, its stderr and its exit status.
 */
package genkey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts EAD in its own JVM, headless: every dialog throws, so the files, the console and the
// exit status are judged instead.
class EADTest {
	
	@TempDir
	Path tmp;
	
	private int run(Path dir, String openssl) throws Exception {
		Files.createDirectories(dir);
		// The openssl property lets a test pass a command such as false in place of the real tool.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dopenssl=" + openssl, "-cp", new File("target/classes").getAbsolutePath(), "genkey.EAD")
				.directory(dir.toFile())
				.redirectOutput(tmp.resolve("out.txt").toFile())
				.redirectError(tmp.resolve("err.txt").toFile())
				.start();
		// The timeout makes a stuck child fail the test instead of hanging it, and exitValue needs
		// a finished process.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}
	
	@Test
	void generatesKeyModulusAndXmlInParentOfGenkeyFolder() throws Exception {
		Path dir = tmp.resolve("a b");
		Files.createDirectories(dir);
		// Stale files make the assertions prove that EAD overwrites them.
		Files.writeString(dir.resolve("modulo.txt"), "Modulus=STALE\n");
		Files.writeString(dir.resolve("EXEMPLO SOFTWARE SA.xml"), "<modulo>STALE</modulo>");
		
		// EAD runs inside dir/genkey, but the outputs are read from dir, its parent.
		run(dir.resolve("genkey"), "openssl");
		
		// The real openssl reads the modulus back from the generated key, giving the expected hex
		// value.
		Process p = new ProcessBuilder("openssl", "rsa", "-noout", "-modulus", "-in", dir.resolve("private.key").toString()).start();
		String modulus = new String(p.getInputStream().readAllBytes()).trim().replace("Modulus=", "");
		assertEquals(0, p.waitFor());
		assertEquals("Modulus=" + modulus, Files.readAllLines(dir.resolve("modulo.txt")).get(0));
		String xml = Files.readString(dir.resolve("EXEMPLO SOFTWARE SA.xml"));
		assertTrue(xml.contains("<modulo>" + modulus + "</modulo>"), xml);
		// 10001 is the hex form of exponent 65537.
		assertTrue(xml.contains("<expoente_publico>10001</expoente_publico>"), xml);
	}
	
	@Test
	void refusesWhilePrivateKeyExists() throws Exception {
		Files.writeString(tmp.resolve("private.key"), "old key");
		Files.writeString(tmp.resolve("modulo.txt"), "old modulus");
		
		run(tmp, "openssl");
		
		assertEquals("old key", Files.readString(tmp.resolve("private.key")));
		assertTrue(Files.exists(tmp.resolve("modulo.txt")));
	}
	
	@Test
	void reportsOpenSslFailureWithItsExitStatus() throws Exception {
		// false exits with 1, and EAD must exit with that same status.
		assertEquals(1, run(tmp, "false"));
		assertTrue(Files.readString(tmp.resolve("err.txt")).contains("Falha ao executar OpenSSL"));
		assertFalse(Files.exists(tmp.resolve("EXEMPLO SOFTWARE SA.xml")));
	}
}
