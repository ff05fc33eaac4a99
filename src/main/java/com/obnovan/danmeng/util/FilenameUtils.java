package com.obnovan.danmeng.util;

import java.io.File;

/**
 * 通用的File工具类.
 */
public class FilenameUtils {

  public static final char EXTENSION_SEPARATOR = '.';

  private static final char UNIX_SEPARATOR = '/';

  private static final char WINDOWS_SEPARATOR = '\\';

  private static final char SYSTEM_SEPARATOR = File.separatorChar;

  /**
   * Instances should NOT be constructed in standard programming.
   */
  private FilenameUtils() {
  }

  /**
   * Determines if Windows file system is in use.
   * 
   * @return true if the system is Windows
   */
  static boolean isSystemWindows() {
    // True only when the platform separator is a backslash.
    return SYSTEM_SEPARATOR == WINDOWS_SEPARATOR;
  }

  /**
   * Returns the filename portion of the complete filename path.
   */
  public static String getName(String filename) {
    // Both slash styles count as separators, so "a/b\\c.txt" gives "c.txt". A name with no
    // separator is returned whole, because -1 + 1 is 0.
    return filename == null ? null : filename.substring(indexOfLastSeparator(filename) + 1);
  }

  /**
   * Returns the name of the file without the path, or the extension.
   */
  public static String getBaseName(final String filename) {
    // Only the last extension is removed, so "dir/x.tar.gz" gives "x.tar".
    return removeExtension(getName(filename));
  }

  /**
   * Gets the extension of a filename.
   */
  public static String getExtension(String filename) {
    if (filename == null) {
      return null;
    } else {
      int index = indexOfExtension(filename);
      if (index == -1) {
        return "";
      } else {
        return filename.substring(index + 1);
      }
    }
  }

  /**
   * Returns the portion of the filename before the extension, an empty string if
   * there is no extension, or <code>null</code> for a <code>null</code> filename.
   */
  public static String getBeforeExtension(final String filename) {
    if (filename == null) {
      return null;
    } else {
      // Keeps any directory part: "d/a.txt" gives "d/a". This returns "" when there is no
      // extension, whereas removeExtension returns the input.
      int index = indexOfExtension(filename);
      if (index == -1) {
        return "";
      } else {
        return filename.substring(0, index);
      }
    }
  }

  /**
   * Removes the extension from a filename.
   */
  public static String removeExtension(final String filename) {
    if (filename == null) {
      return null;
    } else {
      int index = indexOfExtension(filename);
      if (index == -1) {
        return filename;
      } else {
        return filename.substring(0, index);
      }
    }
  }

  /**
   * Returns the index of the last extension separator character, which is a dot.
   */
  public static int indexOfExtension(final String filename) {
    if (filename == null) {
      return -1;
    } else {
      int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
      int lastSeparator = indexOfLastSeparator(filename);
      // A dot before the last separator belongs to a directory, so "a.b/c" has no extension and
      // yields -1.
      return lastSeparator > extensionPos ? -1 : extensionPos;
    }
  }

  /**
   * Returns the index of the last directory separator character.
   */
  public static int indexOfLastSeparator(final String filename) {
    if (filename == null) {
      return -1;
    } else {
      int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
      int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
      return Math.max(lastUnixPos, lastWindowsPos);
    }
  }

  /**
   * 简单实现Pattern的\\.\\.（上层目录）过滤。
   */
  public static String normalize(String path) {
    // Loops until no "//", "/./" or "/../" remains. Each pass collapses one "segment/../" while
    // keeping the preceding ":" or "/", so "a/b/../c" becomes "a/c"; a first segment goes with
    // it ("a/../c" gives "c") and the root's parent is the root ("/../c" gives "/c"). Only forward
    // slashes are handled.
    while (path.contains("//") || path.contains("/./") || path.contains("/../")) {
      path = path.replace("//", "/");
      path = path.replace("/./", "/");
      // 匹配(:|/|^)([^/]*/)?../
      path = path.replaceFirst("(:|/|^)([^/]*/)?\\.\\./", "$1");
    }
    return path;
  }
}
