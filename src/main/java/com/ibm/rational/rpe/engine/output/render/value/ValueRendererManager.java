/*
 * Holds the renderers keyed by tag, the default renderer that the cell, item, list and image code
 * calls for nested content, and the URLDataProvider that ImgValueRenderer uses to cache images.
 */
package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.utils.URLDataProvider;

import java.util.HashMap;
import java.util.Map;

public class ValueRendererManager {
	private Map<String,IValueRenderer> map;
	private IValueRenderer defaultRenderer;
	private URLDataProvider urlDataProvider;
	{
		map = new HashMap<String,IValueRenderer>();
		defaultRenderer = null;
		urlDataProvider = null;
	}
	/**
	 * This is null until set, and the renderers here call render on it without a check, so it must
	 * be set first.
	 */
	public IValueRenderer getDefaultRenderer() {
		return defaultRenderer;
	}
	public void setDefaultRenderer(IValueRenderer defaultRenderer) {
		this.defaultRenderer = defaultRenderer;
	}
	/**
	 * A second registration for the same tag replaces the first; getValueRenderer returns null for
	 * a tag never registered.
	 */
	public void addValueRender(String tag,IValueRenderer valueRenderer) {
		map.put(tag, valueRenderer);
	}
	public IValueRenderer getValueRenderer(String tag) {
		return map.get(tag);
	}
	public void setUrlDataProvider(URLDataProvider urlDataProvider) {
		this.urlDataProvider = urlDataProvider;
	}
	public URLDataProvider getUrlDataProvider() {
		return urlDataProvider;
	}
	
}
