package com.ibm.rational.rpe.engine.output.driver;

/**
 * Kinds of output elements; the name is also used as CSS class prefix.
 */
public enum OutputElementType
{
	unknown, text, paragraph, list, list_detail, table, row, cell, image, hyperlink, field, footnote, comment, line_break, bookmark, table_of_contents, table_of_figures, table_of_tables, figure_caption, table_caption, header, footer, container
}
