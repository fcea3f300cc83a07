/*
 * Presents a skin's properties as a Map that cannot be changed through it. get and containsKey
 * look keys up through the skin's getProperty. size, isEmpty, keySet, values, entrySet and
 * containsValue read the wrapped map instead. Every mutator throws UnsupportedOperationException.
 */
package com.lanbevio.jsp.skins;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Readonly map of skin properties.
 */
class SkinProperties implements Map
{
  final Skin skin;
  final Map properties;

  /**
   * Constructor.
   */
  SkinProperties (final Skin skin, final Map properties)
  {
    this.skin = skin;
    this.properties = properties;
  }

  /**
   * Copy constructor.
   */
  SkinProperties (final SkinProperties props)
  {
    // Shares the same skin and map objects as the source; nothing is copied.
    skin = props.skin;
    properties = props.properties;
  }

  /**
   * Returns the corresponding skin instance.
   */
  public Skin getSkin ()
  {
    return skin;
  }

  /**
   * Returns the property.
   * 
   * @param  key the property name
   * @return the property
   */
  public Object get (final Object key)
  {
    // Keys must be Strings; any other key type fails the cast with ClassCastException.
    return skin.getProperty((String)key);
  }

  public final boolean containsKey (final Object key)
  {
    // A property whose lookup yields null counts as absent.
    return get(key) != null;
  }

  public boolean containsValue (final Object value)
  {
    return properties.containsValue(value);
  }

  public Set entrySet ()
  {
    return properties.entrySet();
  }

  public Set keySet ()
  {
    return properties.keySet();
  }

  public Collection values ()
  {
    return properties.values();
  }


  public int size ()
  {
    return properties.size();
  }

  public boolean isEmpty ()
  {
    return properties.isEmpty();
  }

  public String toString ()
  {
    return super.toString() + " (" + skin.getName() + ")";
  }


//------------------------------------------------------- Unsupported methods

  public final Object put (final Object key, final Object value)
  {
    return unsupportedOperation();
  }

  public final Object remove (Object key)
  {
    return unsupportedOperation();
  }

  public final void putAll (Map t)
  {
    unsupportedOperation();
  }

  public final void clear ()
  {
    unsupportedOperation();
  }

  /**
   * Declared to return Object so put and remove can return its result, though it always throws.
   */
  final static Object unsupportedOperation ()
  {
    throw new UnsupportedOperationException("Cannot modify skin through page properties");
  }
}
