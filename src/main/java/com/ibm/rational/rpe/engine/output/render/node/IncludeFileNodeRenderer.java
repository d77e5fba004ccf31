/*
 * Renders an include-file node. begin may run a command taken from the format and then opens the
 * include on the driver; render downloads the artifact and hands the token's raw value and cached
 * path to putIncludeFile; end closes the include.
 */
package com.ibm.rational.rpe.engine.output.render.node;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.SystemRunner;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.RendererUtils;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;

public class IncludeFileNodeRenderer extends NodeRendererImpl {
	
	private static final String PROPERTY_COMMAND = "command";

	@Override
	public void begin(String tag, FormatInfo format, IOutputDriver driverProxy) {
		
		// The command property is searched for deep in the format, and a blank value runs nothing.
		Property prop = PropertyUtils.findPropertyDeep(format, PROPERTY_COMMAND);
		if (prop != null && prop.getValue() != null) {
			String command = prop.getValue().getRawValue();
			
			if (command.trim().length() != 0) {
				String disableCommands = System.getProperty("com.ibm.rational.rpe.disablecommands"); // user defined
				// Setting the system property to true, in any letter case, blocks commands and
				// logs 3551 instead. Otherwise the command is logged as 3510 and then run, and a
				// failure is logged as 3078 without stopping rendering.
				if (disableCommands != null && disableCommands.equalsIgnoreCase("true")) {
					RPELog.getInstance().logMessage("3551", null, null, Messages.getInstance());
				}
				else {
					// log the command before running it
					RPELog.getInstance().logMessage("3510", new String[] {command}, null, Messages.getInstance());		
					try {
						SystemRunner.runCommand(command);
					}
					catch (Exception e) {
						RPELog.getInstance().logMessage("3078", new String[] {command}, e, Messages.getInstance());
					}
				}
			}
		}
		
		// Reached whether or not a command ran or failed.
		driverProxy.beginIncludeFile(format);
	}

	@Override
	public void end(String tag, FormatInfo format, IOutputDriver driverProxy) {
		driverProxy.endIncludeFile(format);	
	}

	@Override
	public boolean render(RenderToken token, IOutputDriver driverProxy, ValueRendererManager valueRendererManager) {
		String cache= RendererUtils.downloadArtifact(token, valueRendererManager.getUrlDataProvider());
		// Passes null as the alternate, so under PdfDriver the include is not turned into an
		// image.
		driverProxy.putIncludeFile(token.getValue().getRawValue(), cache, null, token.getFormat());
		return true;
	}
}
