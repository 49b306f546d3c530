/*
 * Static helpers for file paths, sizes and deletion on java.io.File. The size formatters share
 * thresholds of 1024, 1024² and 1024³ bytes, so formatSizeValue plus getSizeUnit split
 * formatSize's text in two. Directory walks use an explicit queue or stack, so tree depth does not
 * grow the call stack.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Stack;

public class FileUtils {

	/**
	 * Takes the text after the last dot: "a.tar.gz" gives "gz"; null, a name with no dot, or one
	 * ending in a dot gives null.
	 */
	public static String getFileExtension(String filePath) {
		if (filePath != null && filePath.contains(".") && !filePath.endsWith(".")) {
			return filePath.substring(filePath.lastIndexOf(".") + 1);
		}
		return null;
	}

	/**
	 * The name without its extension: "a.tar.gz" gives "a.tar", and "a" stays "a".
	 */
	public static String getBaseName(String fileName) {
		String extension = getFileExtension(fileName);
		return extension == null ? fileName : fileName.substring(0, fileName.length() - extension.length() - 1);
	}

	/**
	 * Locale.ENGLISH keeps the dot as decimal separator under any device locale.
	 */
	public static String formatSize( long size) {
		if (size < 1024) {
			return String.format(Locale.ENGLISH, "%d B", size);
		} else if (size < 1024 * 1024) {
			// Kilobytes are truncated: 1536 bytes gives "1 KB"; megabytes and gigabytes keep one
			// and two decimals, so 1572864 gives "1.5 MB". Negative sizes fall into the byte case.
			return String.format(Locale.ENGLISH, "%d KB", (long) (size * 1f / 1024));
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.ENGLISH, "%.1f MB", size * 1f / 1024 / 1024);
		} else {
			return String.format(Locale.ENGLISH, "%.2f GB", size * 1f / 1024 / 1024 / 1024);
		}
	}

	/**
	 * The number part of formatSize with no unit; pair it with getSizeUnit on the same size.
	 */
	public static String formatSizeValue( long size) {
		if (size < 1024) {
			return String.format(Locale.ENGLISH, "%d", size);
		} else if (size < 1024 * 1024) {
			return String.format(Locale.ENGLISH, "%d", (long) (size * 1f / 1024));
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.ENGLISH, "%.1f", size * 1f / 1024 / 1024);
		} else {
			return String.format(Locale.ENGLISH, "%.2f", size * 1f / 1024 / 1024 / 1024);
		}
	}

	/**
	 * Walks breadth-first and lists every file plus every directory that is empty or cannot be
	 * listed; non-empty directories appear only through their contents. A missing or non-directory
	 * root gives null, an empty root a list holding just itself.
	 */
	public static List<String> listFilePaths(File root) {

		if (root == null || !root.exists() || !root.isDirectory()) return null;

		List<String> result = new ArrayList<>();
		Queue<File> fileQueue = new LinkedList<>();
		fileQueue.offer(root);
		while (true) {
			File p = fileQueue.poll();
			if (p == null) {
				break;
			}
			if (p.isFile()) {
				result.add(p.getAbsolutePath());
			} else {
				File[] children = p.listFiles();
				if (children == null || children.length == 0) {
					result.add(p.getAbsolutePath());
				} else {
					for (File f : children) {
						fileQueue.offer(f);
					}
				}
			}
		}

		return result;
	}

	public static List<String> listPathsOf(String targetPath) {

		if (TextUtils.isEmpty(targetPath)) {
			return null;
		}

		File file = new File(targetPath);
		return listFilePaths(file);
	}

	/**
	 * Sums file lengths breadth-first; directories add nothing themselves, and a missing or
	 * non-directory root gives 0.
	 */
	public static long getDirectorySize(File rootFile) {

		long totalSize = 0;

		if (rootFile != null && rootFile.exists() && rootFile.isDirectory()) {

			Queue<File> fileQueue = new LinkedList<>();
			fileQueue.offer(rootFile);
			while (true) {

				File p = fileQueue.poll();
				if (p == null) {
					break;
				}
				if (p.isFile()) {
					totalSize = totalSize + p.length();
				} else {
					File[] children = p.listFiles();
					if (children != null && children.length != 0) {
						for (File f : children) {
							fileQueue.offer(f);
						}
					}
				}
			}
		}

		return totalSize;
	}

	/**
	 * The length of one file; 0 when it does not exist.
	 */
	public static long getFileSize(String filePath) {
		return new File(filePath).length();
	}

	public static long getPathSize(String rootPath) {
		if (rootPath != null) {
			return getDirectorySize(new File(rootPath));
		}
		return 0;
	}

	public static boolean deleteFile(File file) {
		if (file != null && file.exists()) {
			if (file.isFile()) {
				return file.delete();
			}
			else {
				return deleteRecursively(file);
			}
		}
		// Null or an already absent path counts as success.
		return true;
	}

	/**
	 * same effect as recursion, avoids recursion when a directory contains too many files
	 * @param file the file or directory to delete
	 * @return false if deleting something failed
	 */
	public static boolean deleteRecursively(File file) {

		Stack<File> children = new Stack<>();
		children.push(file);
		while (!children.isEmpty()) {
			File p = children.pop();
			if (p == null) {
				break;
			}
			if (p.isDirectory()) {
				File[] listFiles = p.listFiles();
				if (listFiles != null && listFiles.length != 0) {
					// The directory goes back on the stack beneath its children, so it is popped
					// again only after they are gone and can then be deleted as empty.
					children.push(p);
					for (File f : listFiles) {
						children.push(f);
					}
				} else {
					// The first failed delete ends the walk and leaves the rest of the tree in
					// place.
					if (!p.delete()) {
						return false ;
					}
				}
			} else {
				if (!p.delete()) {
					return false;
				}
			}
		}
		return true ;
	}

	/**
	 * Unit for the same thresholds formatSize uses.
	 */
	public static String getSizeUnit(long size) {
		String  sizeUnit;

		if (size < 1024) {
			sizeUnit = "B";
		} else if (size < 1024 * 1024) {
			sizeUnit = "KB";
		} else if (size < 1024 * 1024 * 1024) {
			sizeUnit = "MB";
		} else {
			sizeUnit = "GB";
		}
		return sizeUnit;
	}
}
