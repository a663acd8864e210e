/*
 * Demonstrates the library one step at a time: it sets up Bouncy Castle and prints a random UUID
 * and an ID, round-trips a 32-byte line through the SIC/CTR cipher, builds a small jar in a temp
 * directory and extracts it without META-INF, reads the URL given as the first argument if there
 * is one, compresses and restores a repetitive text, and runs a WMI query against an instance
 * registered just before. The steps are independent except that the Bouncy Castle setup's
 * SecureRandom supplies the cipher key and IV.
 */
package dortanix.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import dortanix.bouncycastle.AbstractBCSetup;
import dortanix.bouncycastle.BCSetup;
import dortanix.bouncycastle.SICBlockCipherDTLS;
import dortanix.general.files.ZipUtils;
import dortanix.general.networking.URLUtilJW;
import dortanix.general.progtools.BestCaseCompressor;
import dortanix.general.winutils.WmiOp;
import dortanix.hidden.JWNativeAPI;
import dortanix.hidden.WindowsNativeAPIStandIn;

/**
 * Runs each job of the library once and prints what comes back. The first argument, if given, is
 * a URL to read.
 */
public class LibraryExample{
	public static void main(String[] args) throws Exception {
		/* Bouncy Castle setup */
		AbstractBCSetup bc=BCSetup.setup();
		// setup() creates the single instance on its first call and returns that same instance on
		// later calls.
		System.out.println("UUID: "+bc.randomUUID()+", id: "+bc.getNextAbsID());

		/* SIC/CTR cipher */
		byte[] key=new byte[16], iv=new byte[16];
		bc.getSecureRandom().nextBytes(key);
		bc.getSecureRandom().nextBytes(iv);
		// copyOf pads or truncates to 32 bytes, which is exactly two 16-byte blocks; ctr works in
		// whole blocks only. The sample sentence is already 32 ASCII bytes, so it is unchanged.
		byte[] line=Arrays.copyOf("A line to encrypt with SIC/CTR!!".getBytes(StandardCharsets.UTF_8), 32);
		// Decryption starts a new cipher with the same key and IV, so the counter restarts. CTR
		// decryption XORs the same keystream again, so decrypted equals line.
		byte[] encrypted=ctr(true, key, iv, line), decrypted=ctr(false, key, iv, encrypted);
		System.out.println("CTR: "+new String(line, StandardCharsets.UTF_8)+" -> "+hex(encrypted)+" -> "+new String(decrypted, StandardCharsets.UTF_8));

		/* ZIP extraction, skipping META-INF */
		File dir=Files.createTempDirectory("zipdemo").toFile();
		File jar=new File(dir, "demo.jar");
		// Closing the stream in try writes the zip's central directory before extractJar reads the
		// file.
		try(ZipOutputStream zout=new ZipOutputStream(new FileOutputStream(jar))){
			for(String name:new String[]{"META-INF/MANIFEST.MF", "docs/readme.txt"}) {
				zout.putNextEntry(new ZipEntry(name));
				zout.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		File out=new File(dir, "out");
		// With true, extractJar leaves out META-INF entries, so the print shows true for
		// docs/readme.txt and false for META-INF.
		ZipUtils.extractJar(jar, out, true, ZipUtils.ACCEPT_ALL_PATHS);
		System.out.println("ZIP: extracted docs/readme.txt="+new File(out, "docs/readme.txt").exists()+", META-INF="+new File(out, "META-INF").exists());

		/* URL stream with the http.agent User-Agent */
		if(args.length>0) {
			// The configurer receives the URL and its connection before the stream opens; here it
			// only logs the URL.
			URLUtilJW.setConnectionConfigurer((url, conn) -> System.out.println("URL: connecting to "+url));
			try(InputStream in=URLUtilJW.openStream(new URL(args[0]))){
				System.out.println("URL: read "+new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			}
		}

		/* Best-case compression */
		byte[] text="compress me, compress me, compress me, compress me, compress me".getBytes(StandardCharsets.UTF_8);
		// The first byte of the output is a marker. BestCaseCompressorTest expects 9 for
		// repetitive input like this and 8 for stored input.
		byte[] packed=BestCaseCompressor.compress(text, 0, text.length);
		System.out.println("Compression: "+text.length+" bytes -> "+packed.length+" (marker "+packed[0]+") -> "+new String(BestCaseCompressor.decompress(packed), StandardCharsets.UTF_8));

		/* WMI query through WmiOp; the stand-in answers from the instances added here */
		WindowsNativeAPIStandIn nativeApi=(WindowsNativeAPIStandIn)JWNativeAPI.getInstance();
		Properties product=new Properties();
		product.setProperty("displayName", "Example Antivirus");
		product.setProperty("productState", "397568");
		// Adding the instance also registers the namespace, so initJWCom succeeds for it.
		nativeApi.addInstance(WmiOp.WMI_NAMESPACE_SECURIY_CENTER_2, "AntiVirusProduct", product);
		// Only displayName is selected, so each printed result holds that key and not
		// productState.
		WmiOp.queryAndProcessWMI(WmiOp.WMI_NAMESPACE_SECURIY_CENTER_2, "SELECT displayName FROM AntiVirusProduct",
				p -> System.out.println("WMI: "+p));
	}

	/**
	 * Builds a new cipher on each call, so the counter starts at iv. data.length must be a
	 * multiple of 16, because a partial last block makes processBlock throw DataLengthException.
	 */
	private static byte[] ctr(boolean forEncryption, byte[] key, byte[] iv, byte[] data) throws Exception {
		SICBlockCipherDTLS cipher=new SICBlockCipherDTLS(Cipher.getInstance("AES/ECB/NoPadding"));
		cipher.init(forEncryption, key, iv);
		byte[] result=new byte[data.length];
		for(int off=0;off<data.length;off+=16) {
			cipher.processBlock(data, off, result, off);
		}
		return result;
	}

	/**
	 * Writes two lowercase hex digits per byte; %02x adds 256 to a negative byte, so -1 prints as
	 * ff.
	 */
	private static String hex(byte[] data) {
		StringBuilder sb=new StringBuilder();
		for(byte b:data) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
