/*
 * Stand-in for the mediation SDK's splash core (the mediation SDK is served by no registry): the
 * host counts splash clicks through it.
 */
package com.adsmogo.splash;

import com.adsmogo.model.obj.Ration;

public interface AdsMogoSplashCore
{
	void countClick(Ration ration);
}
