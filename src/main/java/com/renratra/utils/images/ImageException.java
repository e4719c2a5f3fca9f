package com.renratra.utils.images;

/**
 * Thrown when an image cannot be loaded.
 */
public class ImageException extends Exception
{
   /**
    * Fixed because this class adds no fields of its own.
    */
   private static final long serialVersionUID = 1L;

   public ImageException(String message)
   {
      super(message);
   }
}
