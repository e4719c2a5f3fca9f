package com.renratra.utils.images;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads images from the class path.
 */
public class ImageIconLoader
{
   /**
    * Loads the image at a class path location such as
    * "com/renratra/modules/spellchecker/icons/undo.png".
    */
   public static ImageIcon loadImageIcon(String path) throws ImageException
   {
      // The path is resolved from the class path root, so it takes no leading slash. getResource
      // gives null when nothing is found there.
      URL url = ImageIconLoader.class.getClassLoader().getResource(path);
      if(url == null)
      {
         throw new ImageException("Image not found on the class path: " + path);
      }
      return new ImageIcon(url);
   }
}
