/*
 * Holds this package's version constants in one shared instance that passes them to
 * VersionInfoBase; main hands its arguments to that instance's doMain.
 */
package net.brirodor.openpgp;

import net.brirodor.util.VersionInfoBase;

public final class VersionInfo
		extends VersionInfoBase
{

public final static VersionInfo INSTANCE = new VersionInfo();
	
public final static String COMPANY = "Jane Sample (private), Example Country";
public final static String VERSION = "0.16.645";
public final static String STATUS  = "alpha";
public final static String CREATED = "2016-07-10 04:04:15";

	
public static void main(
		final String[] pArguments
)
{
	INSTANCE.doMain(pArguments);
}


/**
 * Private, so INSTANCE is the only object.
 */
private VersionInfo() {
	super(COMPANY,VERSION,STATUS,CREATED);
}

}
