/*
 * Provider data record that passes 5 to its ProviderData base and reports its log tag as its name.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProviderData;

class ProbePointConfigDelta extends ProviderData
{
	private static final String LOG_TAG = "ProbePointConfigDelta";
		
	ProbePointConfigDelta()
	{
		super( 5 );
	}
	
	public String getName() { return LOG_TAG;}
}
