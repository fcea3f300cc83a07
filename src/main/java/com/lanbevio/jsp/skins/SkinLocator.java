package com.lanbevio.jsp.skins;

import java.io.IOException;

/**
 * Methods which should be available to a skin locator.
 */
public interface SkinLocator
{
  /** Skin properties file suffix. */
  public static final String SKIN_PROPS_FILE_SUFFIX = ".properties";


  /**
   * Persists the skin.
   */
  public void saveSkin (Skin skin) throws IOException;


  /**
   * Returns the skin directory.
   */
  public String getSkinDirectory ();


  /**
   * Returns the named skin instance.
   */
  public Skin getSkin (String skinName);
}
