package data;

/**
 * What InstallOsFileActivity received from another app, kept for the screens that use it: a file
 * (filePath or errorMessage), a picture (picturePath or pictureError), an installed font, and the
 * picture path that the card editor offers as "Clipboard" (image).
 */
public class ClipboardImage {
    public static String filePath;
    public static String errorMessage;
    public static String picturePath;
    public static String pictureError;
    public static boolean fontInstalled;
    public static String image;
}
