// Stand-in for the maker's licence client: a licence that is missing or refused.
package com.nortetix.license.client;

public class InvalidLicenseException extends Exception
{
	public InvalidLicenseException(String message)
	{
		super(message);
	}
}
