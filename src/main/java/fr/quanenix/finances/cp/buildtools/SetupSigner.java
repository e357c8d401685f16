/*
 * Writes a SHA-1 digest file named 1signer.key into a directory and into each of its
 * subdirectories. sign recurses into each subdirectory first, so that subdirectory gets its own
 * key. It then feeds every file below that subdirectory into the current digest through
 * computeDirectoryCalculation, skipping key files. Each key therefore covers the contents, not the
 * names, of all files below its directory, taken in name order at each level.
 */
package fr.quanenix.finances.cp.buildtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import jonelo.jacksum.algorithm.AbstractChecksum;
import jonelo.jacksum.algorithm.MD;

public class SetupSigner {

	private File initialDir = null;
	
	public static void main(String[] args){
		if (args.length == 0){
			throw new RuntimeException("Directory to sign should be given as argument");
		}
		File dir = new File(args[0]);
		if (! dir.exists() || ! dir.isDirectory()){
			throw new RuntimeException(dir.getAbsolutePath()+" does not exists or is not a directory.");
		}
		SetupSigner signer = new SetupSigner(dir);
		signer.run();
	}

	public SetupSigner(File dir){
		this.initialDir = dir;
	}
	
	public void run(){
		try {
			sign(this.initialDir);
		} catch (Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	protected void sign(File dir) throws NoSuchAlgorithmException, IOException {
		System.out.println("signing "+dir.getAbsolutePath());
		// The old key is deleted before listing, and the equals test below also keeps it out of
		// the digest.
		File signFile = new File(dir, "1signer.key");
		if (signFile.exists()){
			signFile.delete();
		}
		AbstractChecksum checksum = new MD("SHA1");
		// listFiles order is unspecified, and the digest depends on the order files are fed in, so
		// files are taken in name order.
		for (File f: sorted(dir.listFiles())){
			if (! f.equals(signFile)){
				if (f.isDirectory()){
					sign(f);
					computeDirectoryCalculation(f, checksum);
				} else {
					computeCalculation(f, checksum);				
				}
			}
		}
		FileWriter writer = new FileWriter(signFile);
		try {
			writer.write(checksum.getFormattedValue());
			writer.flush();
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Feeds the file's bytes into the shared checksum in 1024-byte chunks until read reports end
	 * of stream.
	 */
	protected void computeCalculation(File f, AbstractChecksum checksum) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			byte[] buffer = new byte[1024];
			int read = is.read(buffer);
			while (read > 0){
				checksum.update(buffer, 0, read);
				read = is.read(buffer);
			}
		} finally {
			is.close();
		}
	}
	
	/**
	 * Sorts the given array in place by name and returns that same array.
	 */
	private static File[] sorted(File[] files) {
		Arrays.sort(files, Comparator.comparing(File::getName));
		return files;
	}

	/**
	 * Writes nothing, unlike sign; it only adds file contents, skipping by name the keys that sign
	 * has already written in subdirectories.
	 */
	protected void computeDirectoryCalculation(File dir, AbstractChecksum checksum) throws IOException {
		for (File f: sorted(dir.listFiles())){
			if (f.isDirectory()){
				computeDirectoryCalculation(f, checksum);
			} else if (! f.getName().equals("1signer.key")){
				computeCalculation(f, checksum);
			}
		}
	}
}
