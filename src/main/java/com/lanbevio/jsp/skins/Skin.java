package com.lanbevio.jsp.skins;

import com.lanbevio.util.Assert;
import com.lanbevio.util.LanbevioRuntimeException;
import com.lanbevio.util.Nullable;
import com.lanbevio.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing an environment containing a set of pages.
 * Skins can share a number of properties which can be used
 * by pages to affect their behaviour. Properties are typed (i.e.
 * use '.' to separate the prefix from the property name) and are
 * delimited to the pages' types.
 *
 * The properties syntax is broken down as follows:
 * 	{type}.property=value
 * 	default.property=value (for backwards compatability)
 * 	default.contentType.html=text/html
 * 	SearchResults.property=value
 *  JournalArticle.cachable=true
 * 
 * Where a property is being retrieved:
 * 1. the page specific value is found first if it exists.
 * 2. failing 1, the section (e.g. SearchResults) specific value is found
 * 3. failing 2, the 'default' value is found
 * E.g. where property='cachable' and page=JournalArticle.xyz
 * 	a) JournalArticle.xyz.cachable=value
 * 	b) JournalArticle.cachable=value
 * 	c) default.cachable=value
 */
public final class Skin
	implements Nullable
{
	private Skin _parent;
	private final SkinLocator skinLocator;			// object responsible for persisting parameters
	private final String _name;				// reference name
	private final Properties _editableProperties;	// raw properties
	private final SkinProperties _skinProperties;	// expanded properties from the properties object (and parent)
	private final Map _propertyMap;				// copy of the properties in this skin
	private final String _editor;			// user key responsible for editing the environment
	private final boolean _debug;			// true if debug statements allowed

	private long _lifetime;					// refresh frequency
	transient private long _loadedAt;		// timestamp for last load

	private static final Class CLASS = Skin.class;		// for logging
	private static final String DEFAULT_KEY = "default";
	private static final String PARENT_KEY = "parent";
	private static final String EDITOR_KEY = "editor";
	private static final String LIFETIME_KEY = "lifetime";	// number of seconds before reload
	private static final String DEBUG_KEY = "debug";		// developer flag. if true debug statements allowed
	// keys used to get values from the properties map
	private static final String RESOURCE_KEY = "resource";
	/**
	 * Looked up as type.secure.resource and default.secure.resource for secure requests, before
	 * falling back to the plain resource patterns.
	 */
	private static final String SECURE_RESOURCE_KEY = "secure.resource";
	private static final String TEMPLATE_KEY = "template";
	private static final String BODY_KEY = "body";
	private static final String BODY_TYPE_KEY = "body.type";
	private static final String TARGET_KEY = "target";
	private static final String TARGET_TYPE_KEY = "target.type";

	private static final char WILDCARD = '*';
	/**
	 * 600 seconds. touch() converts this to 600000 ms.
	 */
	private static final int DEFAULT_LIFETIME_SECS = 10*60;		// 10 minutes
	static final Logger logger = Logger.getLogger("com.lanbevio.jsp.skins");

	public static final Skin NULL;
	static
	{
		Properties properties = new Properties();
		// A lifetime of -1 means the null skin never becomes old in the cache.
		properties.put(LIFETIME_KEY, "-1");
		// Gives the null skin a default body pattern, so a body named "home" resolves to
		// "/home.jsp".
		properties.put("body.resource", "/*.jsp");
		NULL = new Skin(null, "null", properties);
	}


	/**
	 * Constructs the environment from the specified name.
	 * The environment is saved to the relative path if created
	 * from the factory method.
	 * @param skinLocator object for retrieving/persisting skins
	 * @param name skin reference name
	 * @param properties environment properties
	 */
	public Skin(SkinLocator skinLocator, String name, Properties properties)
	{
		_name = name;
		this.skinLocator = skinLocator;
		_editableProperties = properties;
		// A snapshot taken at construction: later setProperty calls change only
		// _editableProperties, not the lookups that use _propertyMap.
		_propertyMap = new HashMap(_editableProperties);
		_skinProperties = new SkinProperties(this, _propertyMap);
		_editor = (String) properties.get(EDITOR_KEY);
		_debug = StringUtils.booleanFromString((String) properties.get(DEBUG_KEY));
		// Runs last, because getLifetime reads _propertyMap. _parent is still null here, so an
		// inherited lifetime only applies after initParent.
		touch();					// set loaded at and lifetime
	}


	/* Access */

	/**
	 * Returns a map of all properties (including any from the
	 * parent) for this skin.
	 * @return skin properties
	 */
	public final Map getProperties()
	{
		return _skinProperties;
	}


	/**
	 * Returns the properties for the specified page.
	 * This method combines the skin properties with the
	 * page properties as specified below. Properties are
	 * searched in the order 1. the page specific value,
	 * then 2. the section specific value and finally
	 * 3. the default values.
	 *
	 * The parameters are broken down as follows:
	 * <ol>
	 * <li>{type}.property=value</li>
	 * <li>default.property=value (for backwards compatability)</li>
	 * <li>default.contentType.html=text/html</li>
	 * <li>SearchResults.property=value</li>
	 * <li>JournalArticle.cachable=true</li>
	 * </ol>
	 * Where a property is being retrieved:
	 * <ol>
	 * <li>the page specific value is found first if it exists.</li>
	 * <li>failing 'a', the section (e.g. SearchResults) specific value is found</li>
	 * <li>failing 'b', the 'default' value is found</li>
	 * </ol>
	 * E.g. where property='cachable' and page=JournalArticle.xyz
	 * <ol>
	 * <li>JournalArticle.xyz.cachable=value</li>
	 * <li>JournalArticle.cachable=value</li>
	 * <li>default.cachable=value</li>
	 * </ol>
	 * @param page page name (the first part will be code section name)
	 * @return page properties
	 */
	public final PageProperties getProperties(String page)
	{
		return new PageProperties(_skinProperties, page);
	}


	/**
	 * Returns the value for the specified root property.
	 * If the property is not set in this skin, the parent
	 * skin (if any) is searched.
	 * @param property root property name
	 * @return value of property or null
	 */
	public String getProperty(String property)
	{
		String value = (String) _propertyMap.get(property);
		if (value == null && _parent != null)		// look in parent if we have one
			value = _parent.getProperty(property);
		return value;
	}


	/**
	 * Convenience method for getting the value for a page property.
	 * This method combines the skin properties with the
	 * page properties as specified below. Properties are
	 * searched in the order 1. the page specific value,
	 * then 2. the section specific value and finally
	 * 3. the default values.
	 *
	 * The parameters are broken down as follows:
	 * <ol>
	 * <li>{type}.property=value</li>
	 * <li>default.property=value (for backwards compatability)</li>
	 * <li>default.contentType.html=text/html</li>
	 * <li>SearchResults.property=value</li>
	 * <li>JournalArticle.cachable=true</li>
	 * </ol>
	 * Where a property is being retrieved:
	 * <ol>
	 * <li>the page specific value is found first if it exists.</li>
	 * <li>failing 'a', the section (e.g. SearchResults) specific value is found</li>
	 * <li>failing 'b', the 'default' value is found</li>
	 * </ol>
	 * E.g. where property='cachable' and page=JournalArticle.xyz
	 * <ol>
	 * <li>JournalArticle.xyz.cachable=value</li>
	 * <li>JournalArticle.cachable=value</li>
	 * <li>default.cachable=value</li>
	 * </ol>
	 * @param page page name (the first part will be code section name)
	 * @param property property name (may contain delimiters)
	 * @return value of property or null
	 */
	public String getProperty(String page, String property)
	{
		// Order: page.property, then section.property using the text before the first '.', then
		// default.property. For page "JournalArticle.xyz" that is JournalArticle.xyz.x,
		// JournalArticle.x, default.x.
		String prop = getPageProperty(page, property);
		if (prop == null)
			prop = getSectionProperty(page, property);
		if (prop == null)
			prop = getDefaultProperty(property);
		return prop;
	}


	/**
	 * Locates the specified property for the page. No other locations
	 * are searched.
	 * @param page page name
	 * @param property property name
	 * @return property value or null
	 */
	private final String getPageProperty(String page, String property)
	{
		// A null page produces the key "null.property"; getResourcePath avoids this by calling the
		// root lookup when page is null.
		return getProperty(makeKey(page, property));
	}


	/**
	 * Locates the specified property for the section. No other locations
	 * are searched.
	 * @param page page name (section name will be first part)
	 * @param property property name
	 * @return property value or null
	 */
	private final String getSectionProperty(String page, String property)
	{
		// A page with no '.' has no section, so lookup goes straight to the default.
		return (page != null && page.indexOf('.') != -1)?
			getProperty(makeKey(page.substring(0, page.indexOf('.')), property)): null;
	}


	/**
	 * Locates the specified property for default section. No other locations
	 * are searched.
	 * @param property property name
	 * @return property value or null
	 */
	private final String getDefaultProperty(String property)
	{
		return getProperty(makeKey(DEFAULT_KEY, property));
	}


	/**
	 * Convenience method for getting the boolean value for
	 * a root property.
	 * Exists to shortcut the usual call to
	 * 'StringUtils.booleanFromString(skin.getProperty(name))'.
	 * @param property root property name
	 * @return true if supplied property is true
	 */
	public final boolean getBooleanProperty(String property)
	{
		String value = getProperty(property);
		return StringUtils.booleanFromString(value);
	}


	/**
	 * Convenience method for getting the boolean value for a
	 * page property. This exists to shortcut the usual call to
	 * 'StringUtils.booleanFromString(skin.getProperty(page, name))'.
	 * @param page page name
	 * @param property page property name
	 * @return true if supplied property is true
	 */
	public final boolean getBooleanProperty(String page, String property)
	{
		String value = getProperty(page, property);
		return StringUtils.booleanFromString(value);
	}


	/**
	 * Returns the template path for the specified page and format.
	 * 'Default' properties will be searched if no value
	 * has been set for the specified page. This is a convenience
	 * method for getting the following properties in order
	 * (shown for the format 'html'):
	 *
	 * <code>page.html.template</code>		1
	 * <code>section.html.template</code>	2
	 * <code>default.html.template</code>	3
	 *
	 * If the template has not been set using one of the 3 above
	 * values, the default value is returned.
	 *
	 * @param page page name
	 * @param format optional format name
	 * @param defaultPath default value if name not found in properties
	 * @return template path to use
	 */
	public final String getTemplate(String page, String format, String defaultPath)
	{
		// Get format specific value which is the resource key for lookup, and find value
		String key = makeConditionalKey(format, TEMPLATE_KEY);
		return getResourcePath(page, key, key, defaultPath, false);
	}


	/**
	 * Returns the body path for the specified page and format.
	 * 'Default' properties will be searched if no value
	 * has been set for the specified page. If no path is found,
	 * the default resource for the page is returned.
	 * @param page page name
	 * @param format optional format name
	 * @param defaultPath default value if name not found in properties
	 * @return body path to use
	 */
	public final String getBody(String page, String format, String defaultPath)
	{
		// Get format specific value which is the resource key for lookup, and find value
		String key = makeConditionalKey(format, BODY_KEY);

		// See if a body type has been set for the page
		String type = getProperty(page, makeConditionalKey(format, BODY_TYPE_KEY));
		// With no explicit body type, the body key (for example "html.body") doubles as the
		// resource type for pattern lookup.
		if (type == null)
			type = key;

		// Try and resolve the resource
		String uri = getResourcePath(page, key, type, defaultPath, false);
		// If nothing is found, the page name itself is turned into a path, for example
		// "searchResults" with the null skin gives "/search_results.jsp".
		return (uri != null)? uri: getDefaultResource(page, type, false);
	}


	/**
	 * Gets the target for the specified outcome or null if not found.
	 * @param page page name
	 * @param outcome symbolic outcome
	 * @param format output format
	 * @param defaultPath default based on error or output format
	 * @return target name
	 */
	public final String getTarget(String page, String outcome, String format, String defaultPath)
	{
		// See if type is associated with outcome
		String type = getProperty(page+'.'+outcome, TARGET_TYPE_KEY);
		// Get format specific value which is the resource key for lookup, and find value
		String key = makeConditionalKey(makeConditionalKey(outcome, format), TARGET_KEY);
		return getResourcePath(page, key, type, defaultPath, false);
	}


	/**
	 * Returns the skin directory under which resources are located.
	 * @return root directory
	 */
	private String getResourceRootDirectory()
	{
		return skinLocator.getSkinDirectory();
	}


	/**
	 * Returns the full path of a resource for the specified page and resource
	 * type. This method will call getResource and then prepand the relative
	 * path with the skin directory.
	 * @param page page name
	 * @param resourceName name of resource in environment properties
	 * @param type file type/role
	 * @param defaultPath default file path
	 * @param isSecure <code>true</code> if resource is for a secure page
	 * @return file path to resource or <code>/WEB-INF</code> file prefixed with skin directory,
	 * or <code>null</code> if there is no such resource
	 */
	public final String getFullResourcePath(String page, String resourceName, String type, String defaultPath, boolean isSecure)
	{
		String relativePath = getResource(page, resourceName, type, defaultPath, isSecure);
		logger.finest("Relative path = " + relativePath);
		if (relativePath == null)
			return null;
		String webInfPrefix = "/WEB-INF";
		// Resources under /WEB-INF are mapped into the skin directory without that prefix, so
		// "/WEB-INF/x.jsp" becomes skinDir + "/x.jsp".
		if (relativePath.startsWith(webInfPrefix))
		{
			// Strip the leading /WEB-INF part
			relativePath = relativePath.substring(webInfPrefix.length());
			logger.finest("Trimmed relative path to " + relativePath);
		}
		return getResourceRootDirectory() + relativePath;
	}


	/**
	 * Returns the path/URL for a resource for the specified page and resource
	 * type. The page may be null if no page exists, in which case
	 * only the root property is used.
	 * The resource key (<code>resourceName.type</code>) is looked up
	 * for the page, then its section and then the default section:
	 *
	 * <code>page.resourceName.type
	 * section.resourceName.type
	 * default.resourceName.type</code>
	 *
	 * If the value for the resource has not been set using one of the above
	 * values, the default value is returned.
	 * @param page page name
	 * @param resourceName name of resource in environment properties
	 * @param type resourceType file type/role
	 * @param defaultPath default file path
	 * @return file path to resource
	 */
	public final String getResource(String page, String resourceName, String type, String defaultPath, boolean isSecure)
	{
		// Resource key to lookup
		String key = makeConditionalKey(resourceName, type);
		return getResourcePath(page, key, type, defaultPath, isSecure);
	}


	/**
	 * Returns the path or URL for a resource for the specified page and resource
	 * type. The page may be null if no page exists.
	 * @param page page name
	 * @param key key to lookup for the resource
	 * @param resourceType file type/role
	 * @param defaultPath default file path
	 * @param isSecure
	 * @return file path to resource
	 */
	private String getResourcePath(String page, String key, String resourceType, String defaultPath, boolean isSecure)
	{
		String target = null;
		// A null key skips the property lookup and uses defaultPath directly.
		if (key != null)
			target = page != null? getProperty(page, key): getProperty(key);

		// Try and find file path from skins properties
		String path = StringUtils.isNonEmpty(target)? target: defaultPath;
		return getResourcePath(path, resourceType, isSecure);
	}


	/**
	 * Returns the file or URL for the given resource type
	 * using the default base resource URL.
	 * The resource name is converted to a path by replacing '.'
	 * with '/' and each upper case letter (after the first char)
	 * with '_' followed by its lower case form.
	 * For example, a name of <code>searchResults.logo</code>
	 * gives <code>search_results/logo</code>.
	 *
	 * The <code>resource</code> property for the type is then
	 * used to expand the path.
	 * @param resourceName resource name in correct case
	 * @param extension resource type
	 * @param isSecure <code>true</code> if resource is for a secure page
	 * @return default URL for file
	 */
	public String getDefaultResource(String resourceName, String extension, boolean isSecure)
	{
		StringBuffer name = new StringBuffer(resourceName);

		// Replace page.part with page/part/ format and cut these up if upper case
		//	(excluding first char)
		for (int i = 1; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c == '.')
				name.setCharAt(i, '/');
			else if (Character.isUpperCase(c))
			{
				// i++ steps past the inserted '_' so the lowercased letter replaces the original
				// capital. name.length() grows by one each time, so the loop still reaches the
				// end.
				name.insert(i++, '_');		// insert underline char
				name.setCharAt(i, Character.toLowerCase(c));
			}
		}

		return getResourcePath(name.toString(), extension, isSecure);
	}


	/**
	 * Adds the skin specific prefix to the resource path
	 * if the path does not start with a slash.
	 * @param path resource path
	 * @param resourceType file type/role
	 * @param isSecure <code>true</code> if resource is for a secure page
	 * @return URL
	 */
	private final String getResourcePath(String path, String resourceType, boolean isSecure)
	{
		// Absolute paths are returned unchanged and never expanded by a pattern.
		if (path == null || path.startsWith("/"))
			return path;			// don't process if null or the path starts with '/'

		// Get skin root path to the resource (e.g. /resources/*.gif)
		String pattern = getProperty(makeKey(resourceType, isSecure? SECURE_RESOURCE_KEY: RESOURCE_KEY));
		// Resolution order for resource pattern:
		// 1. if secure then <resourceType>.secure.resource else <resourceType>.resource
		// 2. <resourceType>.resource
		// 3. if secure then default.secure.resource
		// 4. default.resource
		if (pattern == null && isSecure)
		{
			pattern = getProperty(makeKey(resourceType, RESOURCE_KEY));
			if (pattern == null)
			{
				pattern = getDefaultProperty(SECURE_RESOURCE_KEY);
			}
		}
		if (pattern == null)
			pattern = getDefaultProperty(RESOURCE_KEY);
		// With no pattern at all, the path is simply made absolute: "logo" becomes "/logo".
		if (pattern == null)
			return '/' + path;

		// Get index of the wildcard in the pattern
		int index = pattern.indexOf(WILDCARD);
		// A pattern without '*' is used verbatim, so every resource of that type maps to the same
		// URL.
		if (index == -1)
			return pattern;

		// Replace wildcard with resource name
		StringBuffer uri = new StringBuffer(pattern.length()+path.length()).append(pattern);
		return uri.replace(index, index+1, path).toString();
	}


	/**
	 * Sets the specified property to be non default regardless
	 * of the relationship to a parent.
	 * The {@link #save} method must be called to save changes.
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty(String name, String value)
	{
		// Check we are allowed to set properties
		if (isNull())
			throw new LanbevioRuntimeException("Cannot edit null skin");

		// Restarts the lifetime so the cache does not discard the skin while it is being edited.
		// The new value goes only into the editable properties, not into the lookup map built at
		// construction.
		touch();						// update skin load time
		_editableProperties.put(name, value);
	}


	/**
	 * Returns the name of this skin.
	 * @return skin name
	 */
	public final String getName()
	{
		return _name;
	}


	/**
	 * Returns the parent of this skin.
	 * If the parent is null the properties for this skin
	 * will contain the complete set of properties.
	 * @return parent skin
	 */
	public final Skin getParent()
	{
		return _parent;
	}


	/**
	 * Sets the associated parent skin.
	 * @param parentSkin parent skin
	 * @throws ObjectConstraintViolationException if parent already set
	 */
	public final void initParent(Skin parentSkin)
	{
		// The parent may be set only once, so the parent chain cannot be replaced after it is
		// built.
		Assert.state(_parent == null, "parent has already been set");
		_parent = parentSkin;		// parent properties is part of _skinProperties hierarchy now
		// Lifetime is recomputed now that a parent's lifetime property can be inherited.
		touch();					// refresh due to parent being loaded
	}


	/**
	 * Returns the name of the parent of this skin.
	 * @return skin name
	 */
	public final String getParentName()
	{
		return (String) _editableProperties.get(PARENT_KEY);
	}


	/**
	 * Returns editable properties object for updates.
	 * @return non-parent properties
	 */
	final Properties getEditableProperties()
	{
		return _editableProperties;
	}


	/**
	 * Returns the editable property for the specified key.
	 * Only non-parent properties are searched.
	 * @param key property key
	 * @return property value or null if not found
	 */
	public String getEditableProperty(String key)
	{
		return (String) _editableProperties.get(key);
	}


	/**
	 * Persists this skin using its skin locator.
	 * @throws IOException if problem occurs while writing file
	 */
	public void save()
		throws IOException
	{
		Assert.state(skinLocator != null, "skin cannot be persisted");
		skinLocator.saveSkin(this);			// pass back mySkin pointer for persisting
	}


	/**
	 * Returns <code>true</code> if the specified username
	 * is allowed to edit this environment.
	 * @param username user name to compare
	 * @return true if user can edit this environment
	 */
	final boolean isEditor(String username)
	{
		// Throws if username is null. A skin with no editor property matches nobody.
		return username.equals(_editor);
	}


	/**
	 * Returns <code>true</code> if this skin has been
	 * identified as suitable for debugging.
	 * @return <code>true</code> if debug mode enabled
	 */
	public final boolean isDebug()
	{
		return _debug;
	}


	/* Named properties */

	/**
	 * Returns the property key formed by joining the
	 * prefix and property name with a '.', e.g.:
	 * page.propertyName
	 * @param prefix property prefix
	 * @param property property name
	 * @return property key name
	 */
	static final String makeKey(String prefix, String property)
	{
		return prefix + "." + property;
	}


	/**
	 * Returns the named property for the specified
	 * format for the page. The key is defined thus:
	 * 	format.propertyName
	 * If no format is supplied the unprefixed property
	 * name is returned. If the property is null, the
	 * prefix is used.<br>
	 * @param prefix property prefix
	 * @param property property name
	 * @return property key name
	 */
	static final String makeConditionalKey(String prefix, String property)
	{
		// A null prefix or property is dropped rather than written as "null", so optional formats
		// and outcomes vanish from the key.
		if (prefix == null)
			return property;
		if (property == null)
			return prefix;
		return prefix + "." + property;
	}


	/* Quench */

	/**
	 * Returns the number of seconds before this skin needs reloading.
	 * Only applies to cached skins. A negative
	 * number indicates that the skin is never refreshed.
	 * Defaults to 10 minutes.
	 * @return seconds before reload
	 */
	private int getLifetime()
	{
		try
		{
			String lifetime = getProperty(LIFETIME_KEY);
			if (lifetime == null)
				return DEFAULT_LIFETIME_SECS;
			// Negative values are allowed and mean the skin is never refreshed.
			return Integer.parseInt(lifetime);
		}
		catch (NumberFormatException e)
		{
			logger.logp(Level.WARNING, CLASS.getName(), "getLifetime",
				"lifetime property is not a valid number in skin: {0}", _name);
		}
		return DEFAULT_LIFETIME_SECS;
	}


	/**
	 * Resets the time that this skin was loaded from file.
	 */
	private void touch()
	{
		_loadedAt = System.currentTimeMillis();
		_lifetime = getLifetime()*1000L;			// convert to milliseconds
	}


	/**
	 * Returns <code>true</code> if this skin has not been loaded
	 * within its lifetime.
	 * @return <code>true</code> if skin is out of date
	 */
	final boolean isOld()
	{
		long time = System.currentTimeMillis();
		// Negative means never old. Otherwise the skin stays fresh until _loadedAt + _lifetime.
		if (_lifetime < 0 || time < _loadedAt+_lifetime)
			return false;
		// Resets the clock so only the first caller after expiry sees true; later callers get
		// false until the next expiry.
		_loadedAt = time;		// up to interested parties to reload
		return true;
	}


	/**
	 * Returns <code>true</code> if the specified
	 * property has been set in this skin. The parent
	 * is not searched.
	 * @param name property name
	 * @return true if property is explicitly set
	 */
	public final boolean defines(String name)
	{
		// Only this skin is checked
		return _editableProperties.containsKey(name);
	}


	/**
	 * Indicates whether this is the null skin.
	 * @return true if this object is the null skin
	 */
	public boolean isNull()
	{
		// Identity is by name, so any skin named "null" counts as the null skin and cannot be
		// edited.
		return equals(NULL);
	}


	/* @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		// Assume equal names means equal values
		if (obj == null || !(obj instanceof Skin))
			return false;
		Skin skin = (Skin) obj;
		// Equality and hash code both depend on the name alone, so a reloaded skin with the same
		// name is equal to the old one.
		return _name.equals(skin._name);
	}


	/* @see Object#hashCode() */
	public int hashCode()
	{
		return _name.hashCode();
	}


	/* @see Object#toString() */
	public String toString()
	{
		return super.toString() + " (" + getName() + ')';
	}
}
