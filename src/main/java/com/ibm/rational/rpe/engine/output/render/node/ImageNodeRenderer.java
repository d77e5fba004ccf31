/*
 * Renders an image node. begin and end do nothing, and render downloads the token's artifact,
 * attaches maximum width and height to a copy of its format, and passes both through the driver's
 * beginImage, putImage, endImage sequence.
 */
package com.ibm.rational.rpe.engine.output.render.node;

import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.RendererUtils;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;

public class ImageNodeRenderer extends NodeRendererImpl {

	@Override
	public void begin(String tag, FormatInfo format, IOutputDriver driverProxy) {
		//do nothing
	}

	@Override
	public void end(String tag, FormatInfo format, IOutputDriver driverProxy) {
		//do nothing
	}

	/**
	 * Looks up both limits through RendererUtils.getProperty with "global" as the last argument. A
	 * missing property or a null raw value becomes an empty string, so the returned "size" feature
	 * always holds both properties.
	 */
	private Feature makeSizeFeature(FormatInfo format, RPEMetadata metadata) {
		
		Property propwidth	= RendererUtils.getProperty(format, metadata, "image max width", "global");
		Property propheight	= RendererUtils.getProperty(format, metadata, "image max height", "global");
		
		String maxWidth	= ""; if (propwidth != null)	maxWidth	= propwidth.getValue().getRawValue();	if (maxWidth == null)	maxWidth	= "";
		String maxHeight= ""; if (propheight != null)	maxHeight	= propheight.getValue().getRawValue();	if (maxHeight == null)	maxHeight	= "";
		
		Feature size= new Feature(null, "size");
		size.addProperty(PropertyUtils.makeProperty("image max width", "", maxWidth));
		size.addProperty(PropertyUtils.makeProperty("image max height", "", maxHeight));
		return size;
	}
	
	@Override
	public boolean render(RenderToken token, IOutputDriver driverProxy, ValueRendererManager valueRendererManager) {
		String imageURL= RendererUtils.downloadArtifact(token, valueRendererManager.getUrlDataProvider());
		
		// apply size settings
		Feature size= makeSizeFeature(token.getFormat(), token.getMetadata());
		// The size properties are set on fi, the format returned by copyFormatInfo, and the driver
		// receives fi instead of the token's own format.
		FormatInfo fi= token.getFormat().copyFormatInfo();
		RendererUtils.copyProperty(fi, size, "image max width");
		RendererUtils.copyProperty(fi, size, "image max height");
	
		driverProxy.beginImage(fi);
		driverProxy.putImage(imageURL, fi);
		driverProxy.endImage(fi);
		// Always reports the token as handled.
		return true;
	}
}
