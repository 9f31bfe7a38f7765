package com.elsadex.ap.install.classloader;

/**
 * Bootstrap of the installer jar: gives the build number of the running jar.
 */
public class InstallClassLoader
{
   /** @return the Implementation-Version of the installer jar, or null */
   public static String getBuildNum()
   {
      return InstallClassLoader.class.getPackage().getImplementationVersion();
   }
}
