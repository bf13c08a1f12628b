// Stand-in for the maker's licence client: a registered licence (none is ever granted here).
package com.nortetix.license.client;

public interface License
{
	int getOrderID();
}
