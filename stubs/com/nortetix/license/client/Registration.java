// Stand-in for the maker's licence client: the plug-in's registration, which the licence server stand-in never grants.
package com.nortetix.license.client;

public class Registration
{
	public License getLicense() throws InvalidLicenseException
	{
		throw new InvalidLicenseException("This plug-in is not registered");
	}

	public String getLicenseInfo()
	{
		return "Not registered";
	}
}
