/*
 * Wraps another JSF property resolver and forwards every read, type lookup and read-only check to
 * it unchanged. Only the two setValue paths differ: each passes the value through getValueOrNull,
 * so a zero-length String is written as null. Every other value, including a whitespace-only
 * string, reaches the delegate as given. The delegate is fixed at construction and is used for
 * every call afterwards.
 */
package com.lanbevio.servlet.faces;

import com.lanbevio.util.Assert;
import com.lanbevio.util.Loggers;

import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;

/**
 * A custom property resolver that delegates to another resolver, but
 * guards against the use of empty strings when setting values
 * (that is, if string, and length 0, then use null instead).
 */
public class PropertyResolver extends javax.faces.el.PropertyResolver
{

	/**
	 * Receives every call made on this resolver; set once in the constructor.
	 */
	private final javax.faces.el.PropertyResolver			delegate;

	////////////////////////////////////////////////////////////////////
	// Constructor & properties
	////////////////////////////////////////////////////////////////////

	public PropertyResolver (javax.faces.el.PropertyResolver delegate)
	{
		Assert.object (delegate, "no PropertyResolver instance provided");
		this.delegate = delegate;
		Loggers.getLogger (PropertyResolver.this).entering (getClass ().getName (), "<init>", delegate);
	}

	////////////////////////////////////////////////////////////////////
	// PropertyResolver
	////////////////////////////////////////////////////////////////////

	public Object getValue (Object base, Object property)
		throws EvaluationException, PropertyNotFoundException
	{
		return (delegate.getValue (base, property));
	}

	public Object getValue (Object base, int index)
		throws EvaluationException, PropertyNotFoundException
	{
		return (delegate.getValue (base, index));
	}

	public void setValue (Object base, Object property, Object value)
		throws EvaluationException, PropertyNotFoundException
	{
		// An empty string written to a property becomes null here: "" sets the property to null,
		// while " " is passed through as it is.
		delegate.setValue (base, property, getValueOrNull (value));
	}

	public void setValue (Object base, int index, Object value)
		throws EvaluationException, PropertyNotFoundException
	{
		// Index-based writes follow the same empty-string rule as property writes.
		delegate.setValue (base, index, getValueOrNull (value));
	}

	public boolean isReadOnly (Object base, Object property)
		throws EvaluationException, PropertyNotFoundException
	{
		return (delegate.isReadOnly (base, property));
	}

	public boolean isReadOnly (Object base, int index)
		throws EvaluationException, PropertyNotFoundException
	{
		return (delegate.isReadOnly (base, index));
	}

	public Class getType (Object base, Object property)
		throws EvaluationException, PropertyNotFoundException
	{
		return (delegate.getType (base, property));
	}

	public Class getType (Object base, int index)
		throws EvaluationException, PropertyNotFoundException
	{
		return (delegate.getType (base, index));
	}

	////////////////////////////////////////////////////////////////////
	// Private 
	////////////////////////////////////////////////////////////////////

	private static Object getValueOrNull (Object obj)
	{
		// Only a String of length zero is replaced. The instanceof test comes first, so a
		// non-String whose toString happens to be empty is kept.
		if (obj instanceof String && obj.toString ().length () == 0) obj = null;

		return (obj);
	}

}
