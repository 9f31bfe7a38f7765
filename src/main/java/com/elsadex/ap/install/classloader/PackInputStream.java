package com.elsadex.ap.install.classloader;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stream of a pack (.ap) entry read from a pack jar. The packs are stored as
 * plain XML, so the stream is passed through.
 */
public class PackInputStream extends FilterInputStream
{
   public PackInputStream(InputStream in)
   {
      super(in);
   }
}
