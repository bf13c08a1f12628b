// Stand-in for the maker's core library: an error whose message is meant for the FileMaker user.
package com.nortetix.core;

public class FeedbackException extends Exception
{
	public FeedbackException(String message)
	{
		super(message);
	}

	public FeedbackException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
