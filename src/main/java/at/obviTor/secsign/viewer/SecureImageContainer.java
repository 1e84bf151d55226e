package at.obviTor.secsign.viewer;

import at.obviTor.util.Log;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SecureImageContainer.java
 *
 * stores embedded images
 */
public class SecureImageContainer {

    /** holds image tags */
    private Hashtable htImages;
    private Log log = Log.getInstance();
    private int allpicsize = 0;

    /**
     * constructor
     */
    public SecureImageContainer() {
        // The table is keyed by image source and holds one ImgTag per distinct source.
        htImages = new Hashtable();
    }

    /**
     * adds all pictures from a container
     */
    public void addContainer(SecureImageContainer sic) {
        Enumeration enum1 = sic.getImages();
        int skippedSize = 0;
        while (enum1.hasMoreElements()) {
            ImgTag img = (ImgTag) enum1.nextElement();
            // Images whose source is already present are skipped and keep the existing entry.
            if (htImages.containsKey(img.getImgSource())) {
                skippedSize += img.getImageSize();
            }
            addImage(img);
        }
        // The other container's total is added without the images that were skipped as
        // duplicates.
        setPictureSize(sic.getPictureSize() - skippedSize);
    }

    /**
     * adds an image, the key is the image source
     */
    public void addImage(ImgTag img) {
        // The first tag registered for a source wins, and later ones with the same source are
        // dropped.
        if (!htImages.containsKey(img.getImgSource())) {
            // only distinct objects
            htImages.put(img.getImgSource(), img);
            log.write("class SecureImageContainer: addImage: " + img.getImgSource(), 2);
        }
    }

    /**
     * releases the images
     */
    public void clearImages() {
        ImgTag tmpImg;
        if (htImages != null) {
            // release the images
            Enumeration e = htImages.elements();
            while (e.hasMoreElements()) {
                tmpImg = (ImgTag) e.nextElement();
                tmpImg = null;
            }
            // After this, every method that reads htImages throws NullPointerException. Calling
            // clearImages again is harmless because of the null check.
            htImages = null;
        }
    }

    /**
     * returns the content of an image
     */
    public byte[] getImage(String name) {
        ImgTag it = null;
        log.write("class SecureImageContainer: getImage: " + name, 2);
        // An unknown name gives null rather than an exception.
        it = (ImgTag) htImages.get(name);
        if (it != null) {
            return it.getImage();
        } else {
            return null;
        }
    }

    /**
     * returns the number of pictures in the container
     */
    public int getImageCount() {
        return htImages.size();
    }

    /**
     * returns the content of an image as Image object
     */
    public Image getImageObj(String name) {
        ImgTag it = null;
        log.write("class SecureImageContainer: getImage:", 2);
        it = (ImgTag) htImages.get(name);
        if (it != null) {
            // The image object is built straight from the resolved bytes, so this only works after
            // resolveImages().
            return Toolkit.getDefaultToolkit().createImage(it.getImage());
        } else {
            return null;
        }
    }

    /**
     * returns all images from the container
     */
    public Enumeration getImages() {
        return htImages.elements();
    }

    /**
     * The running total comes from resolveImages() and addContainer().
     */
    public int getPictureSize() {
        return allpicsize;
    }

    /**
     * returns the keys of the container
     */
    public Enumeration getkeys() {
        log.write("class SecureImageContainer: getImages:", 2);
        return htImages.keys();
    }

    /**
     * resolves all pictures
     */
    public void resolveImages() throws ExternalReferenceResolverException {
        Enumeration e = htImages.elements();
        while (e.hasMoreElements()) {
            ImgTag img = (ImgTag) e.nextElement();
            img.resolve();
            // The total keeps growing. Two images of 1000 and 2500 bytes add 3500, and calling
            // this method twice counts them twice.
            allpicsize += img.getImageSize();
        }
    }

    private void setPictureSize(int imageSize) {
        allpicsize += imageSize;
    }
}
