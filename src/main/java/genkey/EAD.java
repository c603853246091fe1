/*
 * Generates an RSA private key with an external OpenSSL executable, extracts its modulus into a
 * text file, and writes an XML configuration holding that modulus. Steps run strictly in order:
 * the key must exist before the modulus is derived, and the modulus file must exist before the XML
 * is built. Each OpenSSL failure ends the JVM with the tool's exit status.
 */
package genkey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class EAD {
	
	/**
	 * Each path later has "genkey/" removed, so with user.dir "/work/genkey" this resolves to
	 * "/work/private.key" in the parent directory.
	 */
	private static final String PATH_PRIV_KEY = System.getProperty("user.dir") + "/private.key";
	private static final String PATH_MOD_KEY  = System.getProperty("user.dir") + "/modulo.txt";
	private static final String PATH_SHOUSE   = System.getProperty("user.dir") + "/EXEMPLO SOFTWARE SA.xml";
	
	/**
	 * Can be overridden with -Dopenssl=<path> on the command line.
	 */
	private static String openssl = System.getProperty("openssl", "C:/Arquivos de Programas/GnuWin32/bin/openssl.exe");
	
	/**
	 * MessageFormat fills {0} with the hex modulus; the public exponent is fixed text, not read
	 * from the key.
	 */
	private static StringBuffer modeloXMLConfig = new StringBuffer();

	static {
		modeloXMLConfig.append("<?xml version=\"1.0\"?>\r\n");
		modeloXMLConfig.append("<empresa_desenvolvedora>\r\n");
		modeloXMLConfig.append("\t<nome>EXEMPLO SOFTWARE SA</nome>\r\n");
		modeloXMLConfig.append("\t<chave>\r\n");
		modeloXMLConfig.append("\t\t<modulo>{0}</modulo>\r\n");
		modeloXMLConfig.append("\t\t<expoente_publico>10001</expoente_publico>\r\n");
		modeloXMLConfig.append("\t</chave>\r\n");
		modeloXMLConfig.append("</empresa_desenvolvedora>\r\n");
	}

	public static void main(String[] args) {
		try {
			
			File fPriv = new File(PATH_PRIV_KEY.replace("genkey/", ""));
			// An existing key is never overwritten; only the modulus and XML outputs are deleted
			// and regenerated.
			if (fPriv.exists()) {
				JOptionPane.showMessageDialog(null, "Chave privada ja existe, apagar para continuar");
				System.exit(0);
			}
			
			File fMod = new File(PATH_MOD_KEY.replace("genkey/", ""));
			if (fMod.exists()) {
				fMod.delete();
			}
			
			File fXml = new File(PATH_SHOUSE.replace("genkey/", ""));
			if (fXml.exists()) {
				fXml.delete();
			}
			
			System.out.println("Gerando chave privada [" + fPriv + "]...");
			
			Runtime rt = Runtime.getRuntime();
			// Each argument is handed on alone, so paths with spaces stay whole.
			Process pr = rt.exec(new String[] { openssl, "genrsa", "-out", fPriv.toString(), "1024" });
			// Blocks until OpenSSL exits, so the key file is complete before the next command
			// reads it.
			int status = pr.waitFor();
			if (status != 0) {
				System.out.println();
				System.err.println("Falha ao executar OpenSSL");
				System.exit(status);
			}
			
			System.out.println("Chave privada gerada [" + fPriv.getName() + "]");
			
			
			System.out.println("Gerando m\ufffddulo [" + fMod + "]...");
			
			pr = rt.exec(new String[] { openssl, "rsa", "-in", fPriv.toString(), "-modulus", "-out", fMod.toString() });
			status = pr.waitFor();
			if (status != 0) {
				System.out.println();
				System.err.println("Falha ao executar OpenSSL");
				System.exit(status);
			}
			
			System.out.println("Modulo gerado [" + fMod.getName() + "]");
			
			System.out.println("Criando arquivo de configuracao [" + fXml + "]...");
			
			BufferedReader modIn = new BufferedReader(new FileReader(fMod));
			// Only the first line is used; an empty file yields null, and the substring below then
			// throws, landing in the catch block.
			String modulo = modIn.readLine();
			System.out.println(modulo);
			modIn.close();
			
			// OpenSSL writes "Modulus=<hex>"; keep only the hex part
			modulo = modulo.substring(modulo.indexOf('=') + 1);
			
			String xml = MessageFormat.format(modeloXMLConfig.toString(), modulo);
			
			FileOutputStream xmlOut = new FileOutputStream(fXml);
			// Encodes with the platform default charset.
			xmlOut.write(xml.getBytes());
			xmlOut.flush();
			xmlOut.close();
			
			System.out.println("Arquivo de configuracao criado [" + fXml.getName() + "]");
			
			System.out.println();
			System.out.println("Geracao das configuracoes concluido...");
			System.out.println("  + Chave : " + fPriv);
			System.out.println("  + Modulo: " + fMod);
			System.out.println("  + Config: " + fXml);
			JOptionPane.showMessageDialog(null, "Chave Privada gerada com sucesso!");
			
		} catch (Exception e) {
			// Catches any failure, including file I/O, but the message always names the OpenSSL
			// path.
			JOptionPane.showMessageDialog(null, "Erro: Verifique se o OpenSSL está instalado no diretório (" + openssl + ") -> " + e.toString());
		}
	}

}
