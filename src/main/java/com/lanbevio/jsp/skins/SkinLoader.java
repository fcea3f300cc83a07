/*
 * Loads skin definitions from properties resources in a skin directory of the web application and
 * caches them by name. getSkin serves the cached entry, or calls loadSkin when the entry is
 * missing or reports itself old. loadSkin reads the file through loadProperties, builds a Skin and
 * links its parent by calling getSkin again, so parents share the same cache. A failed load is
 * logged and yields Skin.NULL, which is never stored. getFile keeps every name inside the
 * directory, and saveSkin writes a skin's editable properties back to its file.
 */
package com.lanbevio.jsp.skins;

import com.lanbevio.servlet.ApplicationConfig;
import com.lanbevio.servlet.ApplicationService;
import com.lanbevio.util.Assert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
 * Loads and caches skins.
 */
public class SkinLoader extends ApplicationService
  implements SkinLocator
{
  public static final String CONTEXT_ATTRIBUTE = "jsp.skins.SkinLoader";
  private static final String CLASS = SkinLoader.class.getName();
  /**
   * The init parameter name is the context attribute plus a suffix:
   * jsp.skins.SkinLoader.SKIN_DIRECTORY.
   */
  private static final String SKIN_DIR_PARAM = CONTEXT_ATTRIBUTE + ".SKIN_DIRECTORY";
  private static final String DEFAULT_SKIN_DIR = "/WEB-INF/skins";

  private Map _skins;
  private File _dir;

  /**
   * Constructor with default location.
   */
  public SkinLoader ()
  {
    this(null);
  }

  /**
   * Constructor with specified location.
   */
  protected SkinLoader (final File dir)
  {
    _dir = dir;
    // Each single get and put on the cache is synchronized.
    _skins = Collections.synchronizedMap(new HashMap());
    // Seeding a null key lets a lookup by null name find Skin.NULL in the cache.
    _skins.put(null, Skin.NULL);
  }

  /**
   * Returns a singleton instance of the skin loader.
   */
  public static SkinLoader getInstance (final ServletContext context)
  {
    return (SkinLoader)getInstance(context, SkinLoader.class, CONTEXT_ATTRIBUTE);
  }

  /**
   * Initialiser.
   *
   * @param  config the servlet configuration; any <code>SKIN_DIR_PARAM</code>
   * initialisation parameter gives the path to a directory containing skin
   * properties
   */
  protected void init (final ApplicationConfig config)
  {
    super.init(config);

    // A directory passed to the constructor wins; otherwise the init parameter is used, falling
    // back to /WEB-INF/skins.
    if (_dir == null)
    {
      String directory = config.getInitParameter(SKIN_DIR_PARAM, DEFAULT_SKIN_DIR);
      _dir = new File(directory);
    }

    Skin.logger.logp(Level.FINE, className(), "init", "Skin loader initialised; directory = {0}", _dir);
  }

  /**
   * Returns the named skin.
   */
  public final Skin getSkin (final String skinName)
  {
    Skin skin = (Skin)_skins.get(skinName);
    if (skin == null || skin.isOld())
    {
      skin = loadSkin(skinName);
      // Skin.NULL is not cached, so a missing or broken skin file is tried again on the next call.
      if (!skin.isNull()) _skins.put(skinName, skin);
    }
    return skin;
  }

  /**
   * Convenience method to get the named skin from a request.
   */
  public final Skin getSkin (final ServletRequest request, final String skinName)
  {
    return getSkin(skinName);
  }

  /**
   * Loads a skin from an HTTP request.
   */
  protected Skin loadSkin (final ServletRequest request, final String defaultName)
  {
    return loadSkin(defaultName);
  }

  /**
   * Loads the named skin.
   */
  protected Skin loadSkin (final String skinName)
  {
    Skin.logger.entering(CLASS, "loadSkin", skinName);
    // This check sits outside the try, so anything it raises reaches the caller instead of being
    // logged.
    Assert.object(skinName, "no skin name provided");
    // With no directory, no file can be located, so Skin.NULL is returned.
    if (_dir != null)
    {
      try
      {
        Properties props = loadProperties(skinName);
        Skin skin = new Skin(this, skinName, props);
        String parentName = skin.getParentName();
        if (parentName != null)
        {
          // Going through getSkin lets the parent come from, and be stored in, the cache.
          Skin parent = getSkin(parentName);
          skin.initParent(parent);
        }
        return skin;
      }
      catch (Exception e)
      {
        // Any failure, such as a missing file, a name outside the directory or an error from
        // initParent, becomes a warning and Skin.NULL.
        Skin.logger.logp(Level.WARNING, CLASS, "loadSkin", e.getMessage());
      }
    }
    return Skin.NULL;
  }

  /**
   * Saves the skin.
   */
  public void saveSkin (final Skin skin) throws IOException
  {
    // getRealPath gives null when the resource has no file-system location, so saving is refused.
    String path = getContext().getRealPath(getFile(skin.getName()).toString());
    if (path == null) throw new IOException("Skin directory is not writeable or is deployed as part of a WAR file");

    Properties properties = skin.getEditableProperties();
    FileOutputStream out = new FileOutputStream(path);
    try
    {
      properties.store(out, "Edited on-line");
    }
    finally
    {
      // Closed in finally so the file is released even if store fails.
      out.close();
    }
  }

  /**
   * Loads the requested skin properties.
   */
  protected Properties loadProperties (final String skinName) throws IOException
  {
    // Read as a context resource, so the directory path is relative to the web application root.
    InputStream stream = getContext().getResourceAsStream(getFile(skinName).toString());
    if (stream != null)
    {
      Properties properties = new Properties();
      try
      {
        properties.load(stream);
      }
      finally
      {
        stream.close();
      }
      return properties;
    }
    else throw new FileNotFoundException("Unable to locate skin file: " + getFile(skinName));
  }

  /**
   * Returns the file name within the skin directory for the given skin name.
   */
  protected File getFile (final String skinName)
  {
    // For _dir /WEB-INF/skins and name blue this gives /WEB-INF/skins/blue.properties.
    File file = new File(_dir, skinName + SKIN_PROPS_FILE_SUFFIX);
    // A name such as ../other resolves outside the directory and is rejected.
    if (_dir != null && !isInSkinDirectory(file))
      throw new IllegalArgumentException("Skin name is outside the skin directory: " + skinName);
    return file;
  }

  /**
   * Returns <code>true</code> if the file lies within the skin directory.
   */
  private boolean isInSkinDirectory (final File file)
  {
    try
    {
      String base = new File(_dir, ".").getCanonicalPath();
      // The trailing separator stops a sibling such as /data/skins2 from matching the base
      // /data/skins.
      if (!base.endsWith(File.separator)) base += File.separator;
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException e)
    {
      // A path that cannot be resolved counts as outside the directory.
      return false;
    }
  }


//------------------------------------------------- Application Service methods

  protected String contextAttribute () {return CONTEXT_ATTRIBUTE;}


//-------------------------------------------------------- SkinLocator methods

  public String getSkinDirectory ()
  {
    return _dir.getAbsolutePath();
  }
}
