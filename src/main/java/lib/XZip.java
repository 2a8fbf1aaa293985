/*
 * Packs a book folder into a zip file and reads packs back, either one entry into memory or the
 * whole pack out to a folder. ZipFolder and UnZipFolder walk their source and stream each file
 * through Copy. UpZip reads its one entry whole, so the zip can be closed before the caller reads
 * it.
 */
package lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 书籍包（.xrs）的压缩与解压，格式为zip
 */
public class XZip {
	/**
	 * 将文件夹内的文件压缩到zip包的根目录，zip包所在文件夹不存在时创建
	 */
	public static void ZipFolder(String srcFolder, String zipFile) throws IOException {
		File zip = new File(zipFile);
		// Parent folders are created before the stream opens, so a pack path in a new folder
		// works, as packRoundTripAndAMissingPack checks.
		zip.getParentFile().mkdirs();
		ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip));
		try {
			ZipFiles(new File(srcFolder), "", output);
		} finally {
			// The stream is closed even when a file fails, and closing it also writes the zip's
			// directory.
			output.close();
		}
	}

	private static void ZipFiles(File folder, String prefix, ZipOutputStream output) throws IOException {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				// Subfolders recurse with their name and a slash appended, so entry names are
				// paths relative to the source folder; folders themselves get no entry.
				ZipFiles(file, prefix + file.getName() + "/", output);
				continue;
			}
			output.putNextEntry(new ZipEntry(prefix + file.getName()));
			InputStream input = new FileInputStream(file);
			Copy(input, output);
			input.close();
			output.closeEntry();
		}
	}

	/**
	 * 读取zip包中的一个文件，返回的流的available()即为整个文件的长度
	 */
	public static InputStream UpZip(String zipFile, String entryName) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
				throw new IOException(entryName + " not found in " + zipFile);
			// The entry is read fully into memory before the finally block closes the zip, so the
			// returned stream stays readable and its available() equals the entry's length.
			return new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
		} finally {
			zip.close();
		}
	}

	/**
	 * 将zip包解压到文件夹，按需创建子文件夹
	 */
	public static void UnZipFolder(String zipFile, String outFolder) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved under outFolder, subfolder paths included.
				File file = new File(outFolder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made for each file, because a zip may list files without
				// separate folder entries.
				file.getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				FileOutputStream output = new FileOutputStream(file);
				Copy(input, output);
				output.close();
				input.close();
			}
		} finally {
			zip.close();
		}
	}

	private static void Copy(InputStream input, OutputStream output) throws IOException {
		// Copies in 8 KB chunks until read returns -1; it closes neither stream and leaves that to
		// the caller.
		byte[] buffer = new byte[8192];
		int length;
		while ((length = input.read(buffer)) != -1) {
			output.write(buffer, 0, length);
		}
	}
}
