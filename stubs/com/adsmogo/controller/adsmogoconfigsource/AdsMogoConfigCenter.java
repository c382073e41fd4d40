/*
 * Stand-in for the mediation SDK's config center (the mediation SDK is served by no registry):
 * the ad type the host asks for.
 */
package com.adsmogo.controller.adsmogoconfigsource;

public class AdsMogoConfigCenter
{
	private final int adType;

	public AdsMogoConfigCenter(int adType)
	{
		this.adType = adType;
	}

	public int getAdType()
	{
		return adType;
	}
}
