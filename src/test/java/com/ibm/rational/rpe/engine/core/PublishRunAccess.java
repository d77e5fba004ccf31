package com.ibm.rational.rpe.engine.core;

import java.nio.file.Path;

/** PublishRun for tests of other packages. */
public class PublishRunAccess
{
	public static String template(Path dir, String name, String content) throws Exception
	{
		return PublishRun.template(dir, name, content);
	}

	/** Publishes the templates; returns the engine status. */
	public static String publish(Path dir, String... templates) throws Exception
	{
		String[] used = new String[templates.length];
		for (int i = 0; i < templates.length; i++)
		{
			used[i] = PublishRun.use(templates[i]);
		}
		return new PublishRun().publish(PublishRun.spec(dir, "", used)).name();
	}
}
