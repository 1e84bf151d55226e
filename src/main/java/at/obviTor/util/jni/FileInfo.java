package at.obviTor.util.jni;

/**
 * Returned by SCard.getFileInfo; both fields default to 0 until set.
 */
public class FileInfo
{
  /**
   * file type
   */
  public int type;
  /**
   * file size 
   */
  public int size;
}
