/*
 * Reads an image file into memory and writes it out as a list of signed byte values and as MIME
 * Base64 text. It can also look up Base64 image data by key and decode it back into an AWT Image.
 * main needs exactly two arguments and runs imageToByte before imageToBase64. Each output file is
 * named after the second argument with "b", "64" or "s" appended, and saveData replaces any
 * existing file.
 */
package at.obviTor.secsign.images;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;

import java.util.Base64;

/**
 * Tools zum Konvertieren eines Bildes
 */
public class ImageConverter {
  /**
   * Bild in eine Folge von Bytes umwandeln und auch als Base64String abspeichern
   * 
   * @param args 1. Bildfile 2. Name der neuen Datei(wird mit "b", "64" und "s" ergänzt)
   */
  public static void main(String[] args) {
    if (args.length == 2) {
      // On failure imageToByte throws a RuntimeException, so the Base64 step and "Done." are
      // skipped; imageToBase64 reports failure by returning false instead.
      ImageConverter.imageToByte(args[0], args[1]);
      ImageConverter.imageToBase64(args[0], args[1]);
      System.out.println("Done.");
    } else {
      System.out.println("Bitte alle 2 Parameter angeben: \n1. image-file name \n2. new image file name");
    }

  }
  
  public static Image byteToImage(byte[] data) {
    return Toolkit.getDefaultToolkit().createImage(data);
  }
  
  /**
   * Returns null both when the key has no value and when any exception occurs. The MIME decoder
   * accepts the line breaks that imageToBase64 inserts.
   */
  public static Image getSCImage(String keyID) {
    try {
      ClientImageContainer imageContainer = new ClientImageContainer();
      String imageDataString = imageContainer.getImageValue(keyID);      
      if(imageDataString == null){
    		  System.out.println("Bild ist nicht vorhanden!");
    		  System.out.println(keyID);
    		  return null;
      }else{
    	  Base64.Decoder decoder = Base64.getMimeDecoder();
          byte[] imageData = decoder.decode(imageDataString);
          return byteToImage(imageData);
      }
      
    } catch (Exception e) {
      System.out.println("Fehler: " + e.getMessage());
    }
    
    return null;
  }

  /**
   * Bild-Datei als BASE64 speichern
   * 
   * @param file
   * @param filename
   * @return
   */
  public static boolean imageToBase64(String file, String filename) {
    try {
      File f = new File(file);
      byte[] data = new byte[(int)f.length()];
      InputStream stream = new FileInputStream(file);
      stream.read(data);
      stream.close();
      // Breaks the output into lines of 76 characters, separated by a bare '\n'.
      Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[]{'\n'});
      String imageBase64 = encoder.encodeToString(data);
      // The byte[] overload writes the Base64 characters' byte values, so "QU" becomes "81, 85, ",
      // while the "s" file gets the text itself.
      ImageConverter.saveData(filename + "64", imageBase64.getBytes());
      ImageConverter.saveData(filename + "s", imageBase64);
      return true;
    } catch (Exception e) {
      System.out.println("Fehler: " + e.getMessage());
      return false;
    }
  }

  /**
   * Bild-Datei als Bytes speichern
   * 
   * @param file
   * @param filename
   */
  public static void imageToByte(String file, String filename) {
    try {
      File f = new File(file);
      byte[] data = new byte[(int)f.length()];
      InputStream stream = new FileInputStream(file);
      stream.read(data);
      stream.close();
      ImageConverter.saveData(filename + "b", data);
    } catch (Exception e) {
      System.out.println("Fehler: " + e.getMessage());
      throw new RuntimeException(e);
    }
  }

  /**
   * Datei speichern
   * 
   * @param filename
   * @param data
   * @throws Exception
   */
  public static void saveData(String filename, byte[] data) throws Exception {
    FileWriter fw = new FileWriter(filename, false);
    // Each byte is written as a signed decimal followed by ", ", including after the last one, so
    // {-1, 10} becomes "-1, 10, ".
    for (int i = 0; i < data.length; i++) {
      fw.write(Byte.toString(data[i]));
      fw.write(", ");
    }
    fw.close();
  }

  /**
   * Datei speichern
   * 
   * @param filename
   * @param data
   * @throws Exception
   */
  public static void saveData(String filename, String data) throws Exception {
    FileWriter fw = new FileWriter(filename, false);
    fw.write(data);
    fw.close();
  }

}
