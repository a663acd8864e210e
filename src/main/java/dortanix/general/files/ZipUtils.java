/*
 * Unpacks every entry of a ZIP or JAR archive into a destination directory, refusing any entry
 * whose resolved path leaves that directory or fails a caller-supplied test. The convenience
 * overloads funnel into the skip-list variant: extractZip with a predicate calls extractJar with
 * noMetaInf false, which builds the skip list. Each entry is then checked, skipped, created as a
 * directory or streamed to disk through one reused 50000-byte buffer. A rejected entry throws
 * IOException and stops the loop, leaving earlier entries already written.
 */
package dortanix.general.files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils{
	public static boolean VERBOSE=false;
	/**
	 * Passes every path, so only the containment check during extraction limits where entries
	 * land.
	 */
	public static final Predicate<File> ACCEPT_ALL_PATHS=new Predicate<File>() {
		@Override
		public boolean test(File t) {
			return true;
		}
	};
	public static void extractZip(
			File zip, File destDir, Predicate<File> pathTest) throws IOException{
		extractJar(zip, destDir, false, pathTest);
	}
	public static void extractJar(File jar, File destDir, boolean noMetaInf, Predicate<File> pathTest)throws IOException{
        /* Do not extract the META-INF directory inside the JAR */
        if(noMetaInf){
            extractZip(jar, destDir, new String[]{"META-INF"}, pathTest);
        }
        else{
            extractZip(jar, destDir, new String[]{}, pathTest);
        }
	}
    public static void extractZip(File jarFile, File destDir, String[] skips, Predicate<File> pathTest) throws IOException{
    	
        byte[] buffer=new byte[50000];
        File base=new File(destDir, ".");
        try(ZipFile jar=new ZipFile(jarFile)){
            Enumeration<? extends ZipEntry> enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                ZipEntry entry = enumEntries.nextElement();
                File f = new File(destDir, entry.getName());
                // Checked before the skip list, so even an entry that would be skipped aborts
                // extraction if its path escapes destDir, for example a name like ../x.
                if(!isInside(base, f)) {
                	throw new IOException("The path "+f+" is outside of "+destDir+". ZIP extraction aborted");
                }
                if(pathTest!=null&&!pathTest.test(f)) {
                	throw new IOException("The path "+f+" is insecure. ZIP extraction aborted");
                }
                if(VERBOSE)System.out.println("Extracting "+f);
                
                boolean skip=false;
                String ename=entry.getName();
                // Skips match whole path segments: for META-INF, the names META-INF,
                // META-INF/MANIFEST.MF, lib/META-INF and lib/META-INF/x are skipped, but
                // META-INF.bak is not; an empty array skips nothing.
                for(String s:skips) {
                	if(ename.equals(s)) {
                		skip=true;
                	}
                	else if(ename.startsWith(s+"/")) {
                		skip=true;
                	}
                	else if(ename.endsWith("/"+s)) {
                		skip=true;
                	}
                	else if(ename.contains("/"+s+"/")) {
                		skip=true;
                	}
                	if(skip) {
                		break;
                	}
                }
                if(skip) {
                	continue;
                }
                
                if (entry.isDirectory()) {
                    /* If it's a directory, create it and move on. */
                    f.mkdirs();
                    continue;
                }

                File parent=f.getParentFile();
                if(!parent.exists()) {
                	parent.mkdirs();
                }

                try(BufferedInputStream in=new BufferedInputStream(jar.getInputStream(entry))){
                    try(OutputStream out=new BufferedOutputStream(new FileOutputStream(f))){
                        int count=0;
                        do{
                            count=in.read(buffer);
                            if(count>0){
                                out.write(buffer, 0, count);
                            }
                        } while(count!=-1);
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInside(File base, File f) throws IOException{
        String b=base.getCanonicalPath();
        String p=f.getCanonicalPath();
        if(p.equals(b)) {
            return true;
        }
        // The trailing separator keeps a sibling with the same prefix out: base /tmp/out becomes
        // /tmp/out/, so /tmp/outside/x fails while /tmp/out/x passes.
        if(!b.endsWith(File.separator)) {
            b+=File.separator;
        }
        return p.startsWith(b);
    }
}
