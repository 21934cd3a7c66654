package com.norberen.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Location;

/**
**  Specialise build exception so that we can distinguish between exceptions thrown by ourselves and by someone else
**/
public class MfAntBuildException extends BuildException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so only this package can use the message-only form.
	 */
	MfAntBuildException(String msg)
	{
		super(msg);
	}

	public MfAntBuildException(String msg, Location location)
	{
		super(msg, location);
	}

	public MfAntBuildException(Throwable cause)
	{
		// Only the cause's toString text is kept.
		super(cause.toString());
	}

	public MfAntBuildException(Throwable cause, Location location)
	{
		this(cause);
		setLocation(location);
	}
}
