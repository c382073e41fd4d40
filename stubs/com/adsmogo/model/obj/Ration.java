/*
 * Stand-in for the mediation SDK's ration (the mediation SDK is served by no registry): one ad
 * network's entry, its key (here {"CID": ...}) and its type.
 */
package com.adsmogo.model.obj;

public class Ration
{
	public String key;
	public int type;
}
