package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.Border;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Run;
import com.aspose.words.Style;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;

import java.awt.Color;
import java.util.Stack;

/**
 * Output driver that applies formatting properties through an Aspose.Words DocumentBuilder.
 * Library exceptions inside each try are logged so that one bad property does not stop the
 * document. Exceptions thrown before a try, such as a null value or a non-Style hint, still reach
 * the caller.
 */
public class WordCOMDriver implements IOutputDriver {
    /**
     * Every builder branch and every page handler dereferences this. The page alignment and gutter
     * handlers do so outside any try, so a null builder there throws to the caller. In the other
     * handlers the NullPointerException is caught, logged, and the property is skipped.
     */
    protected DocumentBuilder docBuilder = null;

    /**
     * Used only for footnote and comment background colour. While null, that colour is dropped.
     */
    private Run runObject = null;
	
	/**
	 * Boxed flag read by the italic, bold, font family and font size handlers. When true, they
	 * also set the bidirectional font variants. It must never hold null. Unboxing null inside
	 * those handlers throws after the plain variant has already been set, and that throw is logged
	 * as a failure of the whole property.
	 */
	private Boolean isBidi = false;

	/**
	 * Sets small caps on the numbering font of the current list level. It works on the given
	 * Style, or on the builder's list format when hint is null. The value must not be null,
	 * because equalsIgnoreCase is called on it outside any try. Only "true" or "false" in any
	 * letter case is applied; any other text leaves the formats unchanged.
	 */
	private void handleNumberingSmallCapsProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            // The cast sits outside the try block, so a hint that is not a Style throws
            // ClassCastException to the caller instead of being logged. The same holds in every
            // numbering handler below.
            Style docStyle = (Style)hint;
            
            // Each handler logs under its own message id. The Style branch uses the even id and
            // the builder branch the next odd one: 3376 and 3377 here, up to 3404 and 3405 for
            // font size. A log entry therefore identifies both the property and the branch, so
            // keep ids unique when adding handlers.
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    // A style without a list format, or a list format without a current list
                    // level, silently drops the property and nothing is logged.
                    return;
                }

                // Set the numbering smallcaps property
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setSmallCaps(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3376",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            // Only reached when hint is null. This changes the builder's current list level, so
            // the effect depends on where the builder is positioned when the call is made.
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering smallcaps property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSmallCaps(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3377",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes engrave property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingEngraveProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            // Same rule as the other handlers: a non-Style hint throws here, before the try, and
            // is not logged.
            Style docStyle = (Style)hint;
            
            // If anything here throws, the exception is logged and the method ends. Because of the
            // if/else, the builder's formats are never used as a fallback for a failed style
            // update.
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                // Set the numbering engrave property
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setEngrave(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3378",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering engrave property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setEngrave(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3379",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    
    /**
     * Changes emboss property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingEmbossProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                // Set the numbering emboss property
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setEmboss(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3380",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering emboss property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setEmboss(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3381",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes outline property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingOutlineProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setOutline(val);
                }

                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3382",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setOutline(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3383",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes shadow property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingShadowProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setShadow(val);
                }

                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3384",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setShadow(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3385",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes subscript property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingSubscriptProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setSubscript(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3386",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSubscript(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3387",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes superscript property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingSuperscriptProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setSuperscript(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3388",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSuperscript(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3389",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes character kerning property for the numbering format
     * @param value numeric kerning value
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterKerningProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// Unlike the boolean handlers, bad input is not skipped. Whatever parseDouble
                	// returns with its 0 default is written, so malformed text sets kerning to
                	// that default instead of leaving it.
                	docStyle.getListFormat().getListLevel().getFont().setKerning(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3390",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setKerning(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3391",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes character spacing property for the numbering format
     * @param value numeric spacing value
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterSpacingProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// Malformed text is not skipped; the parse result with its 0 default is
                	// written as the spacing.
                	docStyle.getListFormat().getListLevel().getFont().setSpacing(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3392",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSpacing(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3393",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes character scale property for the numbering format
     * @param value integer scaling value
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterScaleProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        int val = NumberUtils.parseInt(value, 0);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// Parsed as an int with default 0, and the result is written as the scaling
                	// without any range check.
                	docStyle.getListFormat().getListLevel().getFont().setScaling(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3394",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setScaling(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3395",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes position property for the numbering format
     * @param value numeric position value, multiplied by 10 when applied
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterPositionProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// The parsed value is multiplied by 10 before it is applied. Example: "1.5"
                	// becomes position 15 and "-2" becomes -20. Unparseable text yields the 0
                	// default and writes position 0.
                	docStyle.getListFormat().getListLevel().getFont().setPosition(val*10);                	
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3396",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	// Same factor of 10 as the Style branch; keep the two in step.
                	docBuilder.getListFormat().getListLevel().getFont().setPosition(val*10);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3397",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }    
    
    /**
     * Changes italic property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingItalicProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setItalic(val);
                	// The bidirectional variant is set only when isBidi is true, and always after
                	// the plain one. When isBidi is false the Bi property is left unchanged.
                	if (isBidi){
                	 docStyle.getListFormat().getListLevel().getFont().setItalicBi(val);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;

            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3398",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setItalic(val);
                	// Same rule as the Style branch: the plain italic is always set first, and the
                	// Bi variant only when isBidi is true.
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setItalicBi(val);
                	}	
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3399",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }    
    
    /**
     * Changes bold property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingBoldProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setBold(val);
                	// The bold Bi variant follows the same isBidi rule as italic.
                	if (isBidi){
                	    docStyle.getListFormat().getListLevel().getFont().setBoldBi(val);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3400",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setBold(val);
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setBoldBi(val);
                	}
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3401",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes font family property for the numbering format
     * @param value the font name
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingFontFamilyProperty(String value, Object hint) {
        
        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// The name is written without validation or trimming. When isBidi is true, the
                	// same name is also used for the bidirectional font.
                	docStyle.getListFormat().getListLevel().getFont().setName(value);
                	if (isBidi){
                		docStyle.getListFormat().getListLevel().getFont().setNameBi(value);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3402",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setName(value);
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setNameBi(value);
                	}
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3403",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes font size property for the numbering format
     * @param value numeric font size
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingFontSizeProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0.0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                // Set the numbering font size property
                if (docStyle.getListFormat().getListLevel() != null) {
                	// The size is written without a range check. Unparseable text yields the 0
                	// default and writes size 0. The same value goes to the Bi size when isBidi is
                	// true.
                	docStyle.getListFormat().getListLevel().getFont().setSize(val);
                	if (isBidi){
                		docStyle.getListFormat().getListLevel().getFont().setSizeBi(val);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3404",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering font size property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSize(val);
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setSizeBi(val);
                	}
                }
                
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3405",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }

    /**
     * Applies only to the builder's current section. There is no try here, so a null value or a
     * library failure reaches the caller.
     */
    private void handlePageVerticalAlignmentProperty(String value) {
    	int pageAlignment = getPageAlignment(value);
    	docBuilder.getCurrentSection().getPageSetup().setVerticalAlignment(pageAlignment);
    }

	// Maps the alignment name to the page vertical alignment code (top by default)
	private int getPageAlignment(String value) {
		// Matching ignores letter case: "top" maps to 0, "center" to 1, "justify" to 2 and
		// "bottom" to 3. Any other text also yields 0, so an unknown name silently sets the top
		// code rather than leaving the section unchanged.
		int pageAlignment = 0;
		
    	if (value.equalsIgnoreCase("bottom")){
    		pageAlignment = 3;
    	} else if (value.equalsIgnoreCase("center")){
    		pageAlignment = 1;
    	} else if (value.equalsIgnoreCase("top")){
    		pageAlignment = 0;
    	} else if (value.equalsIgnoreCase("justify")){
    		pageAlignment = 2;
    	}
    	
		return pageAlignment;
	}

    private void handlePageGutterProperty(String value) {
    	// The default of -1 makes unparseable text fail the check below. Only values of 0 or more
    	// are applied, and 0 itself is accepted. There is no try, so a library failure reaches the
    	// caller.
    	int val = NumberUtils.parseInt(value, -1);
    	if(val >= 0){
    		docBuilder.getCurrentSection().getPageSetup().setGutter(val);
    	}
    }
	
	private void handleTextBackgroundColorProperty(OutputElementType element, String value, Object hint) {
		// An unresolved colour drops the property for every element type; it is not recorded in
		// the formats stack either.
		Color color = getColor(value);
		if(color == null){
			return;
		}

		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();        
        // Text, hyperlink and field get the colour on the builder's font, which affects text
        // written next. It is also recorded through handleTextProperty under the same key that the
        // last branch stores directly.
        if(element.equals(OutputElementType.text) || 
        		element.equals(OutputElementType.hyperlink) || 
        		element.equals(OutputElementType.field)){
        	docBuilder.getFont().setHighlightColor(color);

        	// Also record the colour in the current text formats.
        	handleTextProperty(formatsStackCurrent, "text background color",  value);
        } else if((element.equals(OutputElementType.footnote) || 
        			element.equals(OutputElementType.comment))){
        	// Footnotes and comments only change the run already held in runObject. With no run
        	// the colour is dropped and, unlike the other branches, not stored anywhere.
        	if(runObject != null){
        		runObject.getFont().setHighlightColor(color);
        	}
        } else {
            // Any other element only records the raw string value in the top formats entry. With
            // an empty stack the colour is dropped.
            if(formatsStackCurrent.size() > 0){
            	// Store the colour in the current font format info.
            	formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("text background color",  new Value("",  value)));
            }
        }
	}

	/**
	 * Sets the bottom page border's distance from text for the builder's current section. The
	 * value must not be null, since "none" is tested before parsing and outside the try.
	 */
	private void handleBottomPageBorderMarginProperty(String value) {
		// "none" in any letter case means leave the distance as it is. The same rule holds in the
		// sibling border handlers.
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		// The -1 default makes unparseable text count as negative and be ignored. Examples: "0" is
		// applied as 0, "12.5" as 12.5, and "40" is clamped to 31.
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}	
		
		Border pageBorder = null;	
		// The border lookup and the distance change share one try. Any failure is logged under
		// 3347 and the method returns normally.
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3347",
					null,
					e,
					Messages.getInstance());
		}
	}

	/**
	 * Top border version of the same rules: "none" is skipped, negative or unparseable input is
	 * ignored, values above 31 become 31, and failures log under 3348.
	 */
	private void handleTopPageBorderMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		Border pageBorder = null;	
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getTop();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3348",
					null,
					e,
					Messages.getInstance());
		}
	}

	/**
	 * Right border version of the same rules; failures log under 3350.
	 */
	private void handleRightPageBorderMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		Border pageBorder = null;	
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getRight();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3350",
					null,
					e,
					Messages.getInstance());
		}
	}

	/**
	 * Applies one distance to all page borders of the current section, with the same "none",
	 * negative and clamp rules as the single-side handlers.
	 */
	private void handleAllPageBordersMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		try {
			// Sets the distance on the whole borders collection in one call rather than border by
			// border. Failures log under 3352.
			docBuilder.getCurrentSection().getPageSetup().getBorders().setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3352",
					null,
					e,
					Messages.getInstance());
		}		
	}

	/**
	 * Left border version of the same rules; failures log under 3349.
	 */
	private void handleLeftPageBorderMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		Border pageBorder = null;	
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3349",
					null,
					e,
					Messages.getInstance());
		}
	}
}
