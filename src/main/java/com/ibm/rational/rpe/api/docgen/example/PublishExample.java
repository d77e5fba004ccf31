package com.ibm.rational.rpe.api.docgen.example;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

import java.io.File;

/**
 * Publishes a document specification with the shipped configuration, printing the progress
 * messages and then the type and path of each result.
 * <p>
 * Arguments: the .dsx file, then optionally the management console's host URL, user and password
 * to report the run to.
 */
public class PublishExample
{
	public static void main(String[] args) throws Exception
	{
		LocalDocumentGenerator generator = new LocalDocumentGenerator();
		String configuration = generator.getConfigurationPath(null);
		RPEDocumentSpecification docSpec = new DocumentSpecificationBuilder().load(configuration, new File(args[0]).toURI().toString());
		generator.addStatusListener(message -> System.out.println("progress: " + message));
		if (args.length > 1)
		{
			MCData mcdata = new MCData();
			mcdata.setHostURL(args[1]);
			mcdata.setUser(args.length > 2 ? args[2] : null);
			mcdata.setPassword(args.length > 3 ? args[3] : null);
			generator.setMCData(mcdata);
		}
		generator.publishSync(docSpec);
		for (RPEResult result : generator.getResult())
		{
			System.out.println("result: " + PropertyUtils.getPropertyRawValue(result.getProperty("type"), "") + " "
				+ PropertyUtils.getPropertyRawValue(result.getProperty("path"), ""));
		}
	}
}
