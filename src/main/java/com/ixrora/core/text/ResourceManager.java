/*
 * Looks up localized strings from one resource bundle, and finds files, images and property files
 * through the system class loader under a fixed resource path. The singleton is created lazily on
 * first getInstance. Property files are loaded once, then served from a cache keyed by file name.
 */
package com.ixrora.core.text;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A wrapper class to manage the application's access to resources.
 * All file resources are accessed via the system class loader.
 */
public class ResourceManager {
	
    static String bundleName = "com.resources.resources";
    static String resourcePath = "com/resources/";
    static String imagePath = resourcePath + "images/";
    
    static ResourceManager instance = null;
    ResourceBundle bundle;
    HashMap properties;
    
    private ResourceManager() {
        bundle = null;
        properties = new HashMap();
        bundle = ResourceBundle.getBundle(bundleName);
    }
    
    public static ResourceManager getInstance(){
    	// Lazy creation; the bundle is loaded at that point, and ResourceBundle.getBundle throws
    	// MissingResourceException if it cannot be found.
    	return (null == instance) ? (instance = new ResourceManager()) : instance;
    }

    public Image getImage(String name) {
        // Images resolve under the images subfolder of the resource path.
        return Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemClassLoader().getResource(imagePath + name));
    }
    
    public URL getResourceUrl(String name) {
        return ClassLoader.getSystemClassLoader().getResource(resourcePath + name);
    }
    
    public InputStream openResource (String name) throws IOException {
        URL url = getResourceUrl(name);
        if (null == url) {
            // The message carries the full searched path, e.g. "com/resources/" plus the name.
            throw new java.io.FileNotFoundException(resourcePath + name);
        }
        return url.openStream();
    }
    
    public String getString(String name){
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return bundle.getString(name);
    }
    
    // loads a properties file once and caches it; exits if it cannot be read
    public Properties loadProperties(String propertyFile)
    {
    	Properties prop = null;
    	// A cache hit returns the same Properties object, so changes a caller makes are seen by
    	// later callers.
    	prop = (Properties)properties.get(propertyFile);
    	
    	if (null != prop) {
    		return prop;
    	}
 
    	prop = new Properties();
        try {
			InputStream in = this.openResource(propertyFile);
			prop.load(in);
			in.close();
		} catch (IOException e) {
			System.err.println(getString("error_load_prop") + " " + propertyFile);
			// A read failure prints the localized error with the file name and exits with status
			// 1, so this method never returns null.
			System.exit( 1 );
		}

        properties.put(propertyFile, prop);
        
    	return prop;     
    }
}
