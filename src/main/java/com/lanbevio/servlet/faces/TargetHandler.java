/*
 * TargetFactory subclass that differs only by reporting "target" as its context attribute.
 */
package com.lanbevio.servlet.faces;

import com.lanbevio.servlet.TargetFactory;

public class TargetHandler
	extends TargetFactory
{

	protected String contextAttribute ()
	{
		return "target";
	}
}
