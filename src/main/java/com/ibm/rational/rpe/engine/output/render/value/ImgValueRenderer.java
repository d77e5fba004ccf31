/*
 * Renders an XHTML img element. The src, width, height and style attributes build an "image"
 * format, with sizes passed through XHTMLFontSizeTransformer and maximum sizes taken from the
 * format or metadata. When the token has a source context, a remote src is cached locally through
 * the manager's URLDataProvider, using that context's credentials. It is tried first as given,
 * then resolved against the context's URI. The driver then gets beginImage, putImage and endImage,
 * with the local path if a download produced an existing file and the original src otherwise.
 */
package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.RendererUtils;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.XHTMLStyleProcessor;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.value.XHTMLFontSizeTransformer;

import java.io.IOException;
import java.net.URI;

public class ImgValueRenderer extends BaseValueRenderImpl {
	
	/**
	 * Resolves a relative src against the source context's URI property. For a base ending in
	 * /docs/page.html and part img/a.png, the result is the base up to /docs/ followed by
	 * img/a.png, and normalize removes "../" steps. Returns null when there is no context or URI
	 * property, or when the URI cannot be parsed.
	 */
	private String resolveURL(RenderToken token, String part) {
		Feature sourceContext = token.getSourceContext();
		if (sourceContext==null) return null;

		Property prop = PropertyUtils.findProperty(sourceContext,"URI");
		if (prop != null && prop.getValue() != null) {
			try {
				URI baseURI = new URI(prop.getValue().getRawValue());
				URI fullURI = baseURI.resolve(part);
				fullURI = fullURI.normalize();
				return fullURI.toString();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	@Override
	public void render(RenderToken token, IOutputDriver driverProxy,ValueRendererManager valueRendererManager) {
		String imageURL = "";
		String height = "";
		String width = "";
		String style = getStyleAttribute(token);
		// No parent format is passed, so the image format is built from the style alone and not
		// inherited from the token's format.
		FormatInfo format = XHTMLStyleProcessor.getInstance().processXHTMLStyle("image", style, null);
		// When an attribute name repeats, the last one wins; names compare without regard to case.
		for (Property prop : token.getValue().getAttributes()) {
			if (prop.getName().equalsIgnoreCase("src")) {
				imageURL = prop.getValue().getRawValue();
			}
			if (prop.getName().equalsIgnoreCase("width")) {
				width = prop.getValue().getRawValue();
			}
			if (prop.getName().equalsIgnoreCase("height")) {
				height = prop.getValue().getRawValue();
			}
		}
		Property widthProp = PropertyUtils.findPropertyDeep(format,"image width");
		// Attribute sizes override the style's only when the format already has the matching
		// property; otherwise they are dropped.
		if (widthProp != null && width.length() != 0) {
			XHTMLFontSizeTransformer sizeTransformer = XHTMLFontSizeTransformer.getInstance();
			width = sizeTransformer.transform(width);
			widthProp.setValue(new Value("", width));
		}
		Property heightProp = PropertyUtils.findPropertyDeep(format,"image height");
		if (heightProp != null && height.length() != 0) {
			XHTMLFontSizeTransformer sizeTransformer = XHTMLFontSizeTransformer.getInstance();
			height = sizeTransformer.transform(height);
			heightProp.setValue(new Value("", height));
		}
		// if image max dimensions are specified in global/local context, process their values
		Property propwidth = RendererUtils.getProperty(format, token.getMetadata(), "image max width", "global");
		Property propheight = RendererUtils.getProperty(format, token.getMetadata(), "image max height", "global");
		String maxWidth = "";
		if ( propwidth != null )
		{
			maxWidth = propwidth.getValue().getRawValue();
		}
		if ( maxWidth == null )
		{
			maxWidth = "";
		}
		String maxHeight = "";
		if ( propheight != null )
		{
			maxHeight = propheight.getValue().getRawValue();
		}
		if ( maxHeight == null )
		{
			maxHeight = "";
		}
		Property maxWidthProp = PropertyUtils.findPropertyDeep(format,"image max width");
		if (maxWidthProp != null && maxWidth.length() != 0) {
			maxWidthProp.setValue(new Value("", maxWidth));
		}
		Property maxHeightProp = PropertyUtils.findPropertyDeep(format,"image max height");
		if (maxHeightProp != null && maxHeight.length() != 0) {
			maxHeightProp.setValue(new Value("", maxHeight));
		}
	
		// Without a src nothing is sent to the driver, not even the image begin and end calls.
		if (imageURL.length() == 0)
			return;
		URLDataProvider provider = valueRendererManager.getUrlDataProvider();
		//Check authentication info and try to download the file locally
		Feature sourceContext = token.getSourceContext();
		// With no source context no download is tried, and the src goes to the driver unchanged.
		if (sourceContext != null) {
			//Check for authentication info
			String username = "";
			String password = "";
			String cookies = "";
			Property prop = PropertyUtils.findPropertyDeep(sourceContext,"username");
			if (prop != null && prop.getValue() != null) {
				username = prop.getValue().getRawValue();
			}
			prop = PropertyUtils.findPropertyDeep(sourceContext,"password");
			if (prop != null && prop.getValue() != null) {
				password = prop.getValue().getRawValue();
			}
			prop = PropertyUtils.findPropertyDeep(sourceContext,"cookies");
			if (prop != null && prop.getValue() != null) {
				cookies = prop.getValue().getRawValue();
			}

					
			// Existing local files and paths starting with "resources" are used as they are.
			if (FileUtils.fileExists(imageURL) || imageURL.indexOf("resources")==0)
				;
			else {
				//try to download the image; on failure retry with the url resolved against the source URI
				String downloadedImage = "";
				Exception initialError = null;
				boolean success = false;
				try {
					downloadedImage = provider.cacheResource(imageURL,new Credential(username, password, cookies));
					// A call that returns without error but yields a path that is not an existing
					// file also counts as a failure and triggers the retry.
					if ( FileUtils.fileExists(downloadedImage) )
					{
						imageURL = downloadedImage;
						success = true;
					}
				} catch (IOException e) {
					initialError = e;
				} catch (RPEException e) {
					initialError = e;
				}
				// The retry happens only if resolveURL gives a URL; if it returns null, the first
				// error is never logged.
				if ( ! success ) {
					String fullURL = resolveURL(token,imageURL);
					if(fullURL!=null){
						try {
							downloadedImage = provider.cacheResource(fullURL,new Credential(username, password, cookies));
							if ( FileUtils.fileExists(downloadedImage) )
							{
								imageURL = downloadedImage;
							}
						} catch (IOException e) {
							// Both failures are logged only when the retry also throws.
							// initialError is null here when the first attempt failed without
							// throwing.
							RPELog.getInstance().logMessage("3074",new String[]{imageURL} , initialError, Messages.getInstance());
							RPELog.getInstance().logMessage("3076",new String[]{fullURL} , e, Messages.getInstance());
						} catch (RPEException e) {
							RPELog.getInstance().logMessage("3075",new String[]{imageURL} , initialError, Messages.getInstance());
							RPELog.getInstance().logMessage("3077",new String[]{fullURL} , e, Messages.getInstance());
						}
					}
				}
			}
		}
		//Insert the image even if it was not downloaded
		driverProxy.beginImage(format);
		driverProxy.putImage(imageURL, format);
		driverProxy.endImage(format);
	}
}
