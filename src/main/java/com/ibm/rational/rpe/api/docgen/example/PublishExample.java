package com.ibm.rational.rpe.api.docgen.example;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

import java.io.File;

/**
 * Publishes a document specification with the shipped configuration, printing the progress
 * messages and then the type and path of each result.
 * <p>
 * Arguments: the .dsx file.
 */
public class PublishExample
{
	public static void main(String[] args) throws Exception
	{
		LocalDocumentGenerator generator = new LocalDocumentGenerator();
		String configuration = generator.getConfigurationPath(null);
		RPEDocumentSpecification docSpec = new DocumentSpecificationBuilder().load(configuration, new File(args[0]).toURI().toString());
		generator.addStatusListener(message -> System.out.println("progress: " + message));
		generator.publishSync(docSpec);
		for (RPEResult result : generator.getResult())
		{
			System.out.println("result: " + PropertyUtils.getPropertyRawValue(result.getProperty("type"), "") + " "
				+ PropertyUtils.getPropertyRawValue(result.getProperty("path"), ""));
		}
	}
}
