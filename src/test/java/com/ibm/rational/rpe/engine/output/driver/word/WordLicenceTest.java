package com.ibm.rational.rpe.engine.output.driver.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.pdf.PdfDriver;

import org.junit.jupiter.api.Test;

class WordLicenceTest
{
	@Test
	void wordAndPdfDriversRefuseToBeBuiltWithoutLicence()
	{
		String text = Messages.getInstance().getMessage("output.word.error.license");
		assertNotEquals("output.word.error.license", text);
		assertEquals(text, assertThrows(OutputException.class, WordCOMDriver::new).getMessage());
		assertEquals(text, assertThrows(OutputException.class, PdfDriver::new).getMessage());
	}
}
