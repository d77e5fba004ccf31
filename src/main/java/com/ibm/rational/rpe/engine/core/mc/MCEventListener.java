package com.ibm.rational.rpe.engine.core.mc;

import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Posts each progress message of a run as an event of its management console job while reporting
 * is enabled; a failed post counts as an error on the MCData.
 */
public class MCEventListener implements RPEListener
{
	private MCData mcdata = null;

	public MCEventListener(MCData mcdata)
	{
		this.mcdata = mcdata;
	}

	public void progress(String message)
	{
		if (!mcdata.isEnabled())
			return;
		try
		{
			MCRequestDispatcher.postEvent(mcdata, message);
		}
		catch (RPEException e)
		{
			mcdata.incErrorCount();
		}
	}
}
