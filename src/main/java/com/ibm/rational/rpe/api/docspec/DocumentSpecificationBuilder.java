/*
 * Builds, loads, merges, packs and saves document specifications, each a configuration model read
 * from a configuration file plus a runtime model of outputs, logs, metadata and templates. Loading
 * turns the configuration Feature tree into an RPEConfiguration and the specification Feature tree
 * into an RPERuntime, fills in missing metadata defaults, renames PDF outputs, then re-reads every
 * template and merges its data sources and variables into the stored ones. Packing copies each
 * referenced stylesheet and template into a temporary folder under a unique name, records an
 * original-path to packed-name line for each in mappings.txt, and zips the folder with the saved
 * specification. Unpacking reverses this by rewriting those paths to the unzipped copies before
 * merging. The class keeps no instance state beyond constants, and every loading method opens its
 * own CoreUtils, so calls on one builder do not affect each other.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FeatureUtils;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.TranslationUtils;
import com.ibm.rational.rpe.common.utils.URIUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.common.utils.ZipUtils;
import com.ibm.rational.rpe.engine.core.CoreUtils;
import com.ibm.rational.rpe.engine.load.ds.configurator.DSConfiguratorManager;
import com.ibm.rational.rpe.engine.load.ds.configurator.IDataSourceConfigurator;
import com.ibm.rational.rpe.engine.output.configurator.IOutputConfigurator;
import com.ibm.rational.rpe.engine.output.configurator.OutputConfiguratorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for building document specification objects.
 * 
 */
public class DocumentSpecificationBuilder {

    /**
     * Output type and driver name that updateOutput gives to an output stored with the "New PDF"
     * type.
     */
    private static final String OUTPUT_TYPE_PDF = "PDF";
    private static final String OUTPUT_DRIVER_PDF = "Telelogic.Pdf.Driver";

    /**
     * Type names updateOutput looks for or assigns: "New PDF" is renamed to plain PDF, and when
     * both exist the output already typed PDF is moved to the legacy type and driver below.
     */
    private static final String OUTPUT_TYPE_NEW_PDF = "New PDF";
    private static final String OUTPUT_TYPE_LEGACY_PDF = "Legacy PDF";
    private static final String OUTPUT_DRIVER_LEGACY_PDF = "Legacy.Pdf.Driver";

    /**
     * Reads a UTF-8 mappings file written by packDocumentSpecification into a map from original
     * path to packed file name. Lines without the separator are skipped, an empty file gives an
     * empty map, a repeated key keeps the value from its last line, and any IOException is
     * rethrown wrapped in an RPEException.
     */
    private Map<String, String> getMappings(File inFile) throws RPEException {
        Map<String, String> map = new HashMap<String, String>();
        try {
            FileInputStream fis = new FileInputStream(inFile);
            InputStreamReader isr = new InputStreamReader(fis, "UTF8");
            BufferedReader input = new BufferedReader(isr);
            try {
                // Read the mappings line by line.
                String line = null;
                while ((line = input.readLine()) != null) {
                    // The last "===" written by packDocumentSpecification separates the key from
                    // the value, so a path holding '=' keeps its own; the packed name starts with
                    // a digit.
                    int separator = line.lastIndexOf("===");
                    // Example: the line "C:\docs\t.dta===123_0_t.dta" gives key "C:\docs\t.dta"
                    // and value "123_0_t.dta"; a blank line has no separator and adds nothing.
                    if (separator >= 0) {
                        String key = line.substring(0, separator);
                        // The offset of 3 skips the three '=' characters of the separator so the
                        // value starts at the packed name itself.
                        String value = line.substring(separator + 3);
                        // path name, generated name
                        map.put(key, value);
                    }
                }
            } finally {
                // Close the stream
                input.close();
                // Closing the BufferedReader also closes the reader and stream it wraps, so these
                // two calls only repeat that close.
                isr.close();
                fis.close();
            }
            return map;
        } catch (IOException e) {
            throw new RPEException(e);
        }
    }

    /**
     * Loads an unzipped specification without merging, points every stylesheet and template path
     * at its packed copy in the mappings file's folder, and only then runs updateOutput and a
     * non-strict merge. The order matters: the merge reloads each template from its path property,
     * so the paths must already name the unzipped copies or the original locations would be read.
     */
    private RPEDocumentSpecification rebuildDocSpec(URI configUri,
            URI docSpecUri, URI mappingsFileUri) throws RPEException {
        // The builder has no instance state, so a fresh one behaves the same as this one; it
        // supplies the unmerged load and the final merge.
        DocumentSpecificationBuilder docSpecBuilder = new DocumentSpecificationBuilder();
        RPEDocumentSpecification docSpec = docSpecBuilder.loadNoSynch(configUri
                .toString(), docSpecUri.toString());
        File mappingsFile = new File(mappingsFileUri);
        // When the mappings file does not exist the specification comes back as loaded, with
        // original paths and without updateOutput or a merge.
        if (!(mappingsFile.exists() || mappingsFile.isFile())) {
            return docSpec;
        }

        // Keys are the raw path strings exactly as packDocumentSpecification wrote them, so
        // lookups below use the unmodified property values.
        Map<String, String> map = getMappings(mappingsFile);

        // Only outputs whose stylesheet property is present and non-empty are rewritten; the rest
        // keep their values.
        for (RPEOutput output : docSpec.getRuntime().getOutputs()) {
            Property stylesheetProp = output.getProperty("stylesheet");
            if (stylesheetProp != null) {
                String stylesheetPath = stylesheetProp.getValue()
                        .getRawValue();
                if ((stylesheetPath != null)
                        && (stylesheetPath.length() != 0)) {
                    // Example: with mappings at /tmp/unpack1/mappings.txt and a mapped value
                    // "123_0_style.dot", the stylesheet becomes /tmp/unpack1/123_0_style.dot as an
                    // absolute path.
                    File newStylesheet = new File(mappingsFile.getParent(), map
                            .get(stylesheetPath));
                    stylesheetProp.setValue(new Value(null, newStylesheet
                            .getAbsolutePath()));
                }
            }
        }

        // Same rewrite for template paths; the template's own path property is what the merge
        // below loads from.
        for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
            Property templatePathProp = template.getProperty("path");
            if (templatePathProp != null) {
                String templatePath = templatePathProp.getValue().getRawValue();
                if ((templatePath != null) && (templatePath.length() != 0)) {
                    File newTemplate = new File(mappingsFile.getParent(), map
                            .get(templatePath));
                    templatePathProp.setValue(new Value(null, newTemplate
                            .getAbsolutePath()));
                }
            }
        }

        // Renames PDF output types and lets the output configurators update each output, matching
        // what load does before its merge.
        updateOutput(docSpec);

        // Non-strict merge: a template that cannot be loaded is logged and marked unavailable
        // instead of failing the unpack.
        docSpecBuilder.syncDocumentSpecification(docSpec, configUri.toString());
        return docSpec;
    }

    /**
     * Packs the document specification into the zip file.
     * 
     * @param docSpec
     *            the document specification to pack
     * @return the packed version of the document specification
     * @throws RPEException
     */
    public File packDocumentSpecification(RPEDocumentSpecification docSpec)
            throws RPEException {
        // The temporary folder gets its name from getTempFileName and is created as a directory;
        // the zip gets a second temporary name so the archive is written outside the folder it
        // packs.
        File packDest = new File(FileUtils.getTempFileName("pack", "tmp"));
        packDest.mkdirs();
        File ret = new File(FileUtils.getTempFileName("pack_", "zip"));

        // The specification is saved with its original paths; unpacking maps them to packed names
        // through mappings.txt. Note that save also sets the caller's version metadata to 1.1.
        File tempDocSpec = new File(packDest, "docSpec.dsx");
        save(docSpec, tempDocSpec.toURI().toString());

        // Written as UTF-8 to match the UTF-8 reader in getMappings, so paths with non-ASCII
        // characters map back intact.
        File mappingFile = new File(packDest, "mappings.txt");
        OutputStreamWriter outFile = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mappingFile);
            outFile = new OutputStreamWriter(fos, "UTF-8");
        } catch (IOException e) {
            throw new RPEException(e);
        }
        // Each mapping is one line "originalPath===packedName" printed through this writer until
        // it is closed below.
        PrintWriter out = new PrintWriter(outFile);
        // One counter serves stylesheets and templates together, so every copied file gets a
        // distinct index. Example: the first stylesheet a.dot becomes "<millis>_0_a.dot" and the
        // next template t.dta becomes "<millis>_1_t.dta".
        int packed = 0;

        // copy and rename stylesheets
        for (RPEOutput output : docSpec.getRuntime().getOutputs()) {
            Property stylesheetProp = output.getProperty("stylesheet");
            if (stylesheetProp != null) {
                String srcStylesheetPath = stylesheetProp.getValue()
                        .getRawValue();
                if ((srcStylesheetPath != null)
                        && (srcStylesheetPath.length() != 0)) {
                    File srcFile = new File(srcStylesheetPath);

                    // The millisecond and count prefix keeps files with the same name from
                    // different folders apart in the flat archive directory.
                    File destFile = new File(packDest.getAbsolutePath(),
                            System.currentTimeMillis() + "_" + packed++ + "_" + srcFile.getName());
                    boolean stylesheetFailed = false;
                    try {
                        // A path naming an existing local file is copied directly; any other path
                        // is treated as a URL, encoded, fetched with the output's credentials and
                        // then copied from the local cache.
                        if (srcFile.exists()) {
                            FileUtils.copyFile(srcFile.getAbsolutePath(),
                                    destFile.getAbsolutePath());
                        } else {
                            String encodedStylesheetPath = URIUtils
                                    .encodeURI(srcStylesheetPath);
                            String username = "";
                            String password = "";
                            String cookies = "";

                            Property prop = null;
                            prop = output.getProperty("username");
                            // A missing property or one without a value leaves the credential part
                            // as an empty string.
                            if ((prop != null) && (prop.getValue() != null)) {
                                username = prop.getValue().getRawValue();
                            }
                            prop = output.getProperty("password");
                            if ((prop != null) && (prop.getValue() != null)) {
                                password = prop.getValue().getRawValue();
                            }
                            prop = output.getProperty("cookies");
                            if ((prop != null) && (prop.getValue() != null)) {
                                cookies = prop.getValue().getRawValue();
                            }

                            URLDataProvider provider = new URLDataProvider();
                            // cacheResource downloads the resource and returns a local path, which
                            // is then copied under the packed name.
                            String tempPath = provider.cacheResource(
                                    encodedStylesheetPath, new Credential(
                                            username, password, cookies));

                            FileUtils.copyFile(tempPath, destFile
                                    .getAbsolutePath());
                        }
                    } catch (IOException e) {
                        stylesheetFailed = true;
                    } catch (RPEException e) {
                        stylesheetFailed = true;
                    }
                    // A stylesheet that cannot be copied or fetched does not stop packing: message
                    // 3000 is logged with the path, and the mapping line below is still written
                    // even though no copy was made.
                    if (stylesheetFailed) {
                        RPELog.getInstance().logMessage(
                                "3000",
                                new String[] { srcStylesheetPath }, null,
                                Messages.getInstance());
                    }
                    // write out the mapping
                    out.print(srcStylesheetPath);
                    out.print("===");
                    out.println(destFile.getName());
                }
            }
        }

        // copy and rename templates
        for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
            // Unlike stylesheets, a template that cannot be copied ends packing: an IOException is
            // rethrown as an RPEException, and an RPEException from fetching propagates unchanged.
            Property templatePathProp = template.getProperty("path");
            if (templatePathProp != null) {
                String srcTemplatePath = templatePathProp.getValue()
                        .getRawValue();
                if ((srcTemplatePath != null)
                        && (srcTemplatePath.length() != 0)) {
                    File srcFile = new File(srcTemplatePath);
                    File destFile = new File(packDest.getAbsolutePath(),
                            System.currentTimeMillis() + "_" + packed++ + "_" + srcFile.getName());

                    try {
                        if (srcFile.exists()) {
                            FileUtils.copyFile(srcFile.getAbsolutePath(),
                                    destFile.getAbsolutePath());
                        } else {
                            String encodedTemplatePath = URIUtils
                                    .encodeURI(srcTemplatePath);
                            String username = "";
                            String password = "";
                            String cookies = "";

                            Property prop = null;
                            // Template credentials come from the template's own username, password
                            // and cookies properties, each defaulting to an empty string.
                            prop = template.getProperty("username");
                            if ((prop != null) && (prop.getValue() != null)) {
                                username = prop.getValue().getRawValue();
                            }
                            prop = template.getProperty("password");
                            if ((prop != null) && (prop.getValue() != null)) {
                                password = prop.getValue().getRawValue();
                            }
                            prop = template.getProperty("cookies");
                            if ((prop != null) && (prop.getValue() != null)) {
                                cookies = prop.getValue().getRawValue();
                            }
                            URLDataProvider provider = new URLDataProvider();
                            String tempPath = provider.cacheResource(
                                    encodedTemplatePath, new Credential(
                                            username, password, cookies));
                            FileUtils.copyFile(tempPath, destFile
                                    .getAbsolutePath());
                        }
                    } catch (IOException e) {
                        throw new RPEException(e);
                    }

                    // write out the mapping
                    out.print(srcTemplatePath);
                    out.print("===");
                    out.println(destFile.getName());
                }
            }
        }

        try {
            // Closing the PrintWriter flushes and closes the writer and stream under it; this must
            // happen before archiving or mappings.txt could be zipped incomplete.
            out.close();
            fos.close();
        } catch (IOException e) {
            throw new RPEException(e);
        }

        // The whole folder, with docSpec.dsx, mappings.txt and the copies, is zipped and then
        // deleted; the returned zip stays on disk for the caller.
        ZipUtils.archive(packDest, ret);
        FileUtils.deleteDirectory(packDest);
        return ret;
    }

    /**
     * Unpacks the document specification and returns a document specification.
     * 
     * @param file
     *            the file to unpack
     * @return the document specification
     * @throws RPEException
     */
    public RPEDocumentSpecification unpackDocumentSpecification(URI file)
            throws RPEException {
        // Handles three inputs: a zip holding config.xml, a zip holding docSpec.dsx and
        // mappings.txt, or a plain specification file that is not a zip at all.
        RPEDocumentSpecification docSpec = null;

        File unpackDest = new File(FileUtils.getTempFileName("unpack", "tmp"));
        boolean isZip = true;
        try {
            // Failure to unzip is taken to mean the file is a plain specification, not an error;
            // it is then loaded directly below.
            ZipUtils.unpack(new File(file), unpackDest);
        } catch (RPEException e) {
            isZip = false;
        }
        if (isZip) {
            File unzippedDocSpec = new File(unpackDest, "docSpec.dsx");
            File unzippedMappingsFile = new File(unpackDest, "mappings.txt");
            File unzippedConfigFile = new File(unpackDest, "config.xml");
            // When the archive carries config.xml, it is parsed as a definition file by
            // makeDocSpec, which builds a new specification from the templates it lists;
            // docSpec.dsx and mappings.txt are not used in that case.
            if (unzippedConfigFile.exists()
                    && unzippedConfigFile.isFile()) {
                docSpec = makeDocSpec(unzippedConfigFile.getAbsolutePath());
            } else {
                // Otherwise the packed specification is rebuilt against the application's
                // configuration file, with paths pointed at the unzipped copies.
                docSpec = rebuildDocSpec(AppUtils.getConfigFileURI(),
                        unzippedDocSpec.toURI(), unzippedMappingsFile.toURI());
            }
        } else {
            // A plain file is loaded and merged non-strictly against the application's
            // configuration file.
            docSpec = this.load(AppUtils.getConfigFileURI().toString(), file.toString());
        }

        return docSpec;
    }

    /**
     * Synchronizes the document specification with the configuration file.
     * 
     * @param docSpec
     *            the document specification
     * @param configFile
     *            the path to the configuration file
     * @param strict
     *            whether or not we should fail on errors
     * @throws RPEException
     */
    public void syncDocumentSpecification(RPEDocumentSpecification docSpec,
            String configFile, boolean strict) throws RPEException {
        List<RPETemplate> removedTemplates = new ArrayList<RPETemplate>();
        // For each template the current version is reloaded from its path with its stored
        // credentials, and its data sources and variables are merged into the stored ones; every
        // template must carry a path property with a value.
        for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
            Property tmplURIProp = template.getProperty("path");
            String tmplURI = tmplURIProp.getValue().getRawValue();
            Property tmplUsernameProp = template.getProperty("username");
            String username = "";
            // Username, password and cookies default to empty strings when their properties are
            // absent; a present property is expected to hold a value.
            if (tmplUsernameProp != null) {
                username = tmplUsernameProp.getValue().getRawValue();
            }
            Property tmplPasswordProp = template.getProperty("password");
            String password = "";
            if (tmplPasswordProp != null) {
                password = tmplPasswordProp.getValue().getRawValue();
            }
            Property tmplCookiesProp = template.getProperty("cookies");
            String cookies = "";
            if (tmplCookiesProp != null) {
                cookies = tmplCookiesProp.getValue().getRawValue();
            }

            RPETemplate updateTemplate = null;
            // setAvailable(true) is reached only after a successful load. In strict mode the first
            // failure is rethrown; otherwise message 3001 is logged, the template is marked
            // unavailable and left as stored, and the next template is processed.
            try {
                updateTemplate = loadTemplate(configFile, tmplURI,
                        new Credential(username, password, cookies));
                template.setAvailable(true);
            } catch (RPEException e) {
                if (strict) {
                    throw e;
                }
                RPELog.getInstance().logMessage("3001",
                        new String[] { tmplURI }, e, Messages.getInstance());
                template.setAvailable(false);
                continue;
            }

            // Metadata from the reloaded template replaces the stored metadata when it is not
            // null.
            RPEMetadata metadata = updateTemplate.getMetadata();
            if (metadata != null) {
                template.setMetadata(metadata);
            }

            // datasources
            List<RPEDataSource> added = new ArrayList<RPEDataSource>();
            for (RPEDataSource ds : updateTemplate.getDataSources()) {
                String dsName = ds.getProperty("name").getValue().getRawValue();
                String dsType = ds.getProperty("type").getValue().getRawValue();
                boolean found = false;
                for (RPEDataSource docSpecDs : template.getDataSources()) {
                    String docSpecDSName = docSpecDs.getProperty("name")
                            .getValue().getRawValue();
                    String docSpecDSType = docSpecDs.getProperty("type")
                            .getValue().getRawValue();
                    if ((dsName.equals(docSpecDSName))
                            && (dsType.equals(docSpecDSType))) {
                        found = true;

                        // we've matched the datasource, so only set
                        // configuration metadata
                        // in case something changed in the class

                        docSpecDs.setConfigurationMetadata(ds
                                .getConfigurationMetadata());
                        break;
                    }
                }
                if (!found) {
                    added.add(ds);
                }
            }
            // Adding after the loop keeps the list unchanged while the inner loop above walks it.
            template.getDataSources().addAll(added);

            // remove datasources that are not included on the updated template
            List<RPEDataSource> removed = new ArrayList<RPEDataSource>();
            for (RPEDataSource docSpecDs : template.getDataSources()) {
                String docSpecDSName = docSpecDs.getProperty("name").getValue()
                        .getRawValue();
                String docSpecDSType = docSpecDs.getProperty("type").getValue()
                        .getRawValue();
                boolean found = false;
                for (RPEDataSource ds : updateTemplate.getDataSources()) {
                    String dsName = ds.getProperty("name").getValue()
                            .getRawValue();
                    String dsType = ds.getProperty("type").getValue()
                            .getRawValue();
                    if ((dsName.equals(docSpecDSName))
                            && (dsType.equals(docSpecDSType))) {
                        String dsDecriptionValue = null;
                        String docSpecDsDecriptionValue = null;
                        Property dsDecription = ds.getProperty("description");
                        if (dsDecription != null) {
                            dsDecriptionValue = dsDecription.getValue()
                                    .getRawValue();
                        }
                        Property docSpecDsDecription = docSpecDs
                                .getProperty("description");
                        if (docSpecDsDecription != null) {
                            docSpecDsDecriptionValue = docSpecDsDecription
                                    .getValue().getRawValue();
                        }
                        // The description is refreshed only when both sides have one and they
                        // differ; a stored source without a description property does not gain
                        // one.
                        if ((dsDecriptionValue != null)
                                && (docSpecDsDecriptionValue != null)
                                && (!dsDecriptionValue
                                        .equals(docSpecDsDecriptionValue))) {
                            docSpecDs.getProperty("description").setValue(
                                    new Value("", dsDecriptionValue));
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    removed.add(docSpecDs);
                }
            }
            // Removal after the loop for the same reason as the add above.
            template.getDataSources().removeAll(removed);

            // add authentication info if missing
            for (RPEDataSource ds : template.getDataSources()) {
                if (ds.getProperty("authentication") == null) {
                    Property authProp = PropertyUtils
                            .makeProperty("authentication",
                                    "", "");
                    authProp.setEditable(true);
                    authProp.setVisible(true);
                    authProp.setRequired(false);
                    ds.addProperty(authProp);
                }
            }

            // variables
            List<RPEVariable> varAdded = new ArrayList<RPEVariable>();
            for (RPEVariable var : updateTemplate.getVariables()) {
                String varName = var.getProperty("name").getValue().getRawValue();
                boolean found = false;
                for (RPEVariable docSpecVar : template.getVariables()) {
                    String docSpecVarName = docSpecVar.getProperty("name")
                            .getValue().getRawValue();
                    if (varName.equals(docSpecVarName)) {
                        found = true;

                        //update the variable metadata;
                        //order of variable information is important
                        //which is not done here

                        docSpecVar.setConfigurationMetadata(var
                                .getConfigurationMetadata());

                        break;
                    }
                }
                if (!found) {
                    varAdded.add(var);
                }
            }
            template.getVariables().addAll(varAdded);

            // remove variables that are not included on the updated template
            List<RPEVariable> removedVars = new ArrayList<RPEVariable>();
            // For each stored variable that still exists in the template, each stored property is
            // reconciled: value is cleared unless the template's variable has access "external", a
            // property the template also has is overwritten when its raw value differs, and a
            // property the template lacks is removed. Variables with no match are removed.
            for (RPEVariable docSpecVar : template.getVariables()) {
                String docSpecVarName = docSpecVar.getProperty("name")
                        .getValue().getRawValue();
                boolean found = false;
                for (RPEVariable var : updateTemplate.getVariables()) {
                    String varName = var.getProperty("name").getValue()
                            .getRawValue();
                    if (docSpecVarName.equals(varName)) {
                        for (String prop : docSpecVar.getProperties()) {
                            if (prop.equals("value")) {
                                String varAccess = PropertyUtils
                                        .getPropertyRawValue(var
                                                .getProperty("access"), "");
                                // Example: template access "internal", or no access property (read
                                // as ""), resets the stored value to empty; access "external"
                                // keeps the value already in the specification.
                                if (!varAccess.equals("external")) {
                                    docSpecVar.getProperty("value").setValue(
                                            new Value(null, ""));
                                }
                            } else {
                                if (var.getProperty(prop) != null) {
                                    String docSpecProp = PropertyUtils
                                            .getPropertyRawValue(docSpecVar
                                                    .getProperty(prop), "");
                                    String varProp = PropertyUtils
                                            .getPropertyRawValue(var
                                                    .getProperty(prop), "");
                                    // Example: stored type "string" against template type "number"
                                    // sets the stored type to "number", with an empty tag on the
                                    // new Value.
                                    if (!docSpecProp.equals(varProp)) {
                                        docSpecVar.getProperty(prop).setValue(
                                                new Value("", varProp));
                                    }
                                } else {
                                    docSpecVar.removeProperty(docSpecVar
                                            .getProperty(prop));
                                }
                            }
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    removedVars.add(docSpecVar);
                }
            }
            template.getVariables().removeAll(removedVars);
        }
        docSpec.getRuntime().getTemplates().removeAll(removedTemplates);
    }

    /**
     * Synchronizes the document specification with the configuration file
     * without failing on errors.
     * 
     * @param docSpec
     *            the document specification
     * @param configFile
     *            the path to the configuration file
     * @throws RPEException
     */
    public void syncDocumentSpecification(RPEDocumentSpecification docSpec,
            String configFile) throws RPEException {
        // Non-strict form: templates that fail to load are logged and marked unavailable rather
        // than ending the merge.
        syncDocumentSpecification(docSpec, configFile, false);
    }

    /**
     * Replaces the given template with the next template, maintains
     * configuration information from the old template where possible.
     * 
     * @param docSpec
     *            the current document specification
     * @param oldTemplate
     *            the old template to replace
     * @param newTemplatePath
     *            the path to the new template
     * @param credential
     *            the credential required to access the new template
     * @param configFile
     *            the path to the configuration
     * @return the replaced template
     * @throws RPEException
     */
    public RPETemplate replaceTemplate(RPEDocumentSpecification docSpec,
            RPETemplate oldTemplate, String newTemplatePath,
            Credential credential, String configFile) throws RPEException {
        // Loading happens first, so a template that cannot be loaded is reported even when
        // oldTemplate is not in the specification.
        RPETemplate newTemplate = loadTemplate(configFile, newTemplatePath,
                credential);

        // The new template is loaded before the old one is taken out, so a load failure leaves the
        // runtime template list unchanged. The old template must be in the list, or nothing is
        // replaced: indexOf gives its position so the replacement keeps the same order.
        int index = docSpec.getRuntime().getTemplates().indexOf(oldTemplate);
        if (index < 0) {
            throw new RPEException(Messages.getInstance().getMessage(
                    "docspec.replace.error.not_found"));
        }
        docSpec.getRuntime().getTemplates().remove(oldTemplate);
        docSpec.getRuntime().getTemplates().add(index, newTemplate);

        // datasources
        List<RPEDataSource> replacedDS = new ArrayList<RPEDataSource>();
        for (RPEDataSource ds : newTemplate.getDataSources()) {
            if (contains(ds, oldTemplate.getDataSources())) {
                replacedDS.add(ds);
            }
        }
        newTemplate.getDataSources().removeAll(replacedDS);
        for (RPEDataSource newDS : replacedDS) {
            // getOldDS cannot return null here, since each entry in replacedDS matched an old data
            // source by name and type.
            newTemplate.addDataSource(getOldDS(newDS, oldTemplate
                    .getDataSources()));
        }

        // variables
        List<RPEVariable> replacedVar = new ArrayList<RPEVariable>();
        // Variables matched by name are taken out and added back at the end; getOldVar returns the
        // new variable itself, with the old value copied in only when the new variable's access is
        // "external". Example: new [x, y] with y also old gives [x, y], y keeping the old value if
        // external.
        for (RPEVariable var : newTemplate.getVariables()) {
            if (contains(var, oldTemplate.getVariables())) {
                replacedVar.add(var);
            }
        }
        newTemplate.getVariables().removeAll(replacedVar);
        for (RPEVariable newVar : replacedVar) {
            newTemplate.addVariable(getOldVar(newVar, oldTemplate.getVariables()));
        }

        return newTemplate;
    }

    /**
     * Replaces the given template with the next template, maintains
     * configuration information from the old template where possible.
     * 
     * @param docSpec
     *            the current document specification
     * @param oldTemplatePath
     *            the path to the old template to replace
     * @param newTemplatePath
     *            the path to the new template
     * @param credential
     *            the credential required to access the new template
     * @param configFile
     *            the path to the configuration
     * @return the replaced template
     * @throws RPEException
     */
    public RPETemplate replaceTemplate(RPEDocumentSpecification docSpec,
            String oldTemplatePath, String newTemplatePath,
            Credential credential, String configFile) throws RPEException {

        // The last template whose path equals oldTemplatePath is chosen; when none matches,
        // oldTemplate stays null and the delegate fails with the not-found message after loading
        // the new template.
        RPETemplate oldTemplate = null;
        for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
            Property tmplURIProp = template.getProperty("path");
            if (tmplURIProp.getValue().getRawValue().equals(oldTemplatePath)) {
                oldTemplate = template;
            }
        }

        return this.replaceTemplate(docSpec, oldTemplate, newTemplatePath,
                credential, configFile);
    }

    /**
     * Replaces the given template with the next template, maintains
     * configuration information from the old template where possible. The new
     * template is loaded without a credential.
     * 
     * @param docSpec
     *            the current document specification
     * @param oldTemplatePath
     *            the path to the old template to replace
     * @param newTemplatePath
     *            the path to the new template
     * @param configFile
     *            the path to the configuration
     * @return the replaced template
     * @throws RPEException
     */
    public RPETemplate replaceTemplate(RPEDocumentSpecification docSpec,
            String oldTemplatePath, String newTemplatePath,
            String configFile) throws RPEException {

        // Same lookup; the null credential makes loadTemplate use an empty username and password.
        RPETemplate oldTemplate = null;
        for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
            Property tmplURIProp = template.getProperty("path");
            if (tmplURIProp.getValue().getRawValue().equals(oldTemplatePath)) {
                oldTemplate = template;
            }
        }

        return this.replaceTemplate(docSpec, oldTemplate, newTemplatePath,
                null, configFile);
    }

    /**
     * Finds the old variable with the new variable's name and returns the new variable, after
     * copying the old value into it when both have a value property and the new variable's access
     * is "external". Returns null when no name matches.
     */
    private RPEVariable getOldVar(RPEVariable newVar, List<RPEVariable> variables) {
        for (RPEVariable oldVar : variables) {
            String oldVarName = oldVar.getProperty("name").getValue()
                    .getRawValue();
            String newVarName = newVar.getProperty("name").getValue()
                    .getRawValue();
            if (oldVarName.equals(newVarName)) {

                Property newVarValueProperty = newVar.getProperty("value");
                Property oldVarValueProperty = oldVar.getProperty("value");
                String varAccess = PropertyUtils.getPropertyRawValue(newVar
                        .getProperty("access"), "");
                //keep the old value if the variable's access is "external"
                if (newVarValueProperty != null && oldVarValueProperty != null) {
                    if (varAccess.equals("external"))
                        newVarValueProperty.setValue(oldVarValueProperty.getValue());
                }

                return newVar;
            }
        }
        return null;
    }

    /**
     * True when any variable in the list has the same name; other properties are not compared.
     */
    private boolean contains(RPEVariable var, List<RPEVariable> variables) {
        for (RPEVariable oldVar : variables) {
            String oldVarName = oldVar.getProperty("name").getValue()
                    .getRawValue();
            String newVarName = var.getProperty("name").getValue().getRawValue();
            if (oldVarName.equals(newVarName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first old data source whose name and type both equal the new one's, or null when
     * none does.
     */
    private RPEDataSource getOldDS(RPEDataSource newDS,
            List<RPEDataSource> dataSources) {
        for (RPEDataSource oldDS : dataSources) {
            String oldDSName = oldDS.getProperty("name").getValue()
                    .getRawValue();
            String oldDSType = oldDS.getProperty("type").getValue()
                    .getRawValue();
            String newDSName = newDS.getProperty("name").getValue()
                    .getRawValue();
            String newDSType = newDS.getProperty("type").getValue()
                    .getRawValue();
            if (oldDSName.equals(newDSName) && oldDSType.equals(newDSType)) {
                return oldDS;
            }
        }
        return null;
    }

    /**
     * True when any data source in the list has the same name and type, the same test getOldDS
     * uses.
     */
    private boolean contains(RPEDataSource ds, List<RPEDataSource> dataSources) {
        for (RPEDataSource oldDS : dataSources) {
            String oldDSName = oldDS.getProperty("name").getValue()
                    .getRawValue();
            String oldDSType = oldDS.getProperty("type").getValue()
                    .getRawValue();
            String newDSName = ds.getProperty("name")
                    .getValue().getRawValue();
            String newDSType = ds.getProperty("type")
                    .getValue().getRawValue();
            if (oldDSName.equals(newDSName) && oldDSType.equals(newDSType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads a template with the default credential.
     * 
     * @param configFile
     *            the path to the configuration file
     * @param templPath
     *            the path to the template
     * @return the loaded template
     * @throws RPEException
     */
    public RPETemplate loadTemplate(String configFile, String templPath)
            throws RPEException {
        // Passing null makes the three-argument form use an empty username and password.
        return loadTemplate(configFile, templPath, null);
    }


    /**
     * Loads the template at the given path with the specified credentials.
     * 
     * @param configFile
     *            the path to the configuration file
     * @param templPath
     *            the path to the template
     * @param credential
     *            the credential to use to access the template or {@code null} if
     *            no credential is required
     * @return the loaded template
     * @throws RPEException
     */
    public RPETemplate loadTemplate(String configFile, String templPath,
            Credential credential) throws RPEException {
        // Reads the configuration, parses the template through CoreUtils, and builds an
        // RPETemplate carrying editable validator, username, password and translation properties,
        // read-only metadata, one data source per template dataset entry and one variable per
        // template variable. The credential's cookies are not stored as a property.
        CoreUtils utils = new CoreUtils();

        Feature configFeature = utils.loadConfiguration(configFile);
        RPEConfiguration configuration = loadConfigSpecification(configFeature);

        RPETemplate template = new RPETemplate(templPath);
        // A null credential becomes an empty username and password so the template load always has
        // a credential object.
        if (credential == null) {
            credential = new Credential("", "");
        }
        Template loadedTemplated = utils.loadTemplate(templPath, credential,
                new TranslationUtils());

        // validator starts as boolean "false"; the password property is typed "password" and
        // username and translation are plain editable strings.
        Property templateDSValidatorProp = PropertyUtils.makeProperty(
                "validator", "", "false");
        templateDSValidatorProp.setEditable(true);
        templateDSValidatorProp.setType("boolean");
        template.addProperty(templateDSValidatorProp);

        Property templateUsernameProp = PropertyUtils.makeProperty("username",
                "", credential.getUsername());
        templateUsernameProp.setEditable(true);
        template.addProperty(templateUsernameProp);

        Property templatePasswordProp = PropertyUtils.makeProperty("password",
                "", credential.getPassword());
        templatePasswordProp.setEditable(true);
        templatePasswordProp.setType("password");
        template.addProperty(templatePasswordProp);

        Property templateTranslationProp = PropertyUtils.makeProperty(
                "translation", "", "");
        templateTranslationProp.setEditable(true);
        template.addProperty(templateTranslationProp);

        RPEMetadata metadata = new RPEMetadata();
        // Template metadata properties are marked read-only before being copied into the
        // specification's metadata.
        for (Property prop : loadedTemplated.getMetadata().getProperties()) {
            prop.setEditable(false);
            metadata.addProperty(prop);
        }
        template.setMetadata(metadata);

        for (RPEDataSource ds : createInputSection(configuration,
                loadedTemplated)) {
            template.addDataSource(ds);
        }

        for (RPEVariable var : createVariablesSection(loadedTemplated)) {
            template.addVariable(var);
        }

        // Cleanup runs after both the configuration and the template model have been used to build
        // the result.
        utils.cleanup();
        return template;
    }

    /**
     * Creates a document specification with only the configuration from the
     * given configuration file.
     * 
     * @param configFile
     *            the path to the configuration file
     * @return the document specification
     * @throws RPEException
     */
    public RPEDocumentSpecification create(String configFile)
            throws RPEException {
        // An empty or null configuration path is rejected before anything is loaded.
        if (configFile == null || configFile.length() == 0) {
            throw new RPEException(Messages.getInstance().getMessage(
                    "engine.core.error.noconfig"));
        }

        CoreUtils utils = new CoreUtils();

        // Builds a specification with configuration, one output per non-beta configured output
        // type and default runtime metadata, but no templates.
        RPEDocumentSpecification docSpecification = new RPEDocumentSpecification();

        Feature configFeature = utils.loadConfiguration(configFile);
        RPEConfiguration configuration = loadConfigSpecification(configFeature);
        docSpecification.setConfig(configuration);

        RPERuntime runtime = new RPERuntime();

        for (RPEOutput output : createOutputSection(configuration)) {
            runtime.addOutput(output);
        }

        runtime.setMetadata(createMetadataSection(configuration));

        docSpecification.setRuntime(runtime);
        utils.cleanup();

        return docSpecification;
    }

    /**
     * Creates a document specification with the given configuration file and
     * the given templates.
     * 
     * @param configFile
     *            the configuration file path
     * @param templatesFile
     *            the templates to add
     * @return the document specification
     * @throws RPEException
     */
    public RPEDocumentSpecification create(String configFile,
            List<String> templatesFile) throws RPEException {
        // Same as the single-argument create, then each listed template is loaded without a
        // credential and appended in list order; an empty list gives the same result as
        // create(configFile).
        if (configFile == null || configFile.length() == 0) {
            throw new RPEException(Messages.getInstance().getMessage(
                    "engine.core.error.noconfig"));
        }

        CoreUtils utils = new CoreUtils();

        RPEDocumentSpecification docSpecification = new RPEDocumentSpecification();

        Feature configFeature = utils.loadConfiguration(configFile);
        RPEConfiguration configuration = loadConfigSpecification(configFeature);
        docSpecification.setConfig(configuration);

        RPERuntime runtime = new RPERuntime();

        for (RPEOutput output : createOutputSection(configuration)) {
            runtime.addOutput(output);
        }

        runtime.setMetadata(createMetadataSection(configuration));

        for (String templPath : templatesFile) {
            RPETemplate template = loadTemplate(configFile, templPath);
            runtime.addTemplate(template);
        }

        docSpecification.setRuntime(runtime);
        utils.cleanup();

        return docSpecification;
    }

    /**
     * Loads a configuration from the given configuration file.
     * 
     * @param configPath
     *            the path to the configuration file
     * @return the configuration loaded
     * @throws RPEException
     */
    public RPEConfiguration load(String configPath) throws RPEException {

        // Returns only the configuration model; no runtime is read.
        if (configPath == null || configPath.length() == 0) {
            throw new RPEException(Messages.getInstance().getMessage(
                    "engine.core.error.noconfig"));
        }
        CoreUtils utils = new CoreUtils();

        Feature config = utils.loadConfiguration(configPath);
        return loadConfigSpecification(config);
    }

    /**
     * Loads the document specification using the configuration at the given
     * path and the document specification at the given path.
     * 
     * @param configPath
     *            the path to the configuration file
     * @param docSpecPath
     *            the path to the document specification
     * @param strict
     *            whether or not the loading should fail if the templates cannot
     *            be loaded
     * @return the document specification
     * @throws RPEException
     */
    public RPEDocumentSpecification load(String configPath, String docSpecPath,
            boolean strict) throws RPEException {
        // Order of steps: parse configuration and runtime, add any missing metadata defaults,
        // rename PDF outputs and update outputs, then merge templates against configPath. The
        // merge relies on the runtime already being built.
        RPEDocumentSpecification docSpec = new RPEDocumentSpecification();
        CoreUtils utils = new CoreUtils();
        Feature config = utils.loadConfiguration(configPath);
        Feature runtime = utils.loadRuntime(docSpecPath);
        docSpec.setConfig(loadConfigSpecification(config));

        docSpec.setRuntime(loadRuntimeSpecifications(runtime));
        // Runtime metadata is optional in the file, so defaults are added only when a metadata
        // section was read.
        if (docSpec.getRuntime() != null
                && docSpec.getRuntime().getMetadata() != null) {
            RPEMetadata metadata = docSpec.getRuntime().getMetadata();
            // these fields may be missing from the loaded document
            // specification; if so, add them with their default values
            Property prop = metadata
                    .getProperty("ignore data source configuration errors");
            // Each of these four properties gets the same default as createMetadataSection gives a
            // new specification, so older files end up with the same fields as new ones.
            if (prop == null) {
                Property propIgnoreErrors = new Property(
                        "ignore data source configuration errors",
                        new Value(null, "false"));
                propIgnoreErrors.setEditable(true);
                propIgnoreErrors.setType("boolean");
                metadata.addProperty(propIgnoreErrors);
            }
            prop = metadata
                    .getProperty("non Unicode fonts");
            if (prop == null) {
                Property propNonUnicodeFonts = new Property(
                        "non Unicode fonts",
                        new Value(null, ""));
                propNonUnicodeFonts.setEditable(true);
                metadata.addProperty(propNonUnicodeFonts);
            }
            prop = metadata.getProperty("pre-command");
            if (prop == null) {
                Property propPreCommand = new Property(
                        "pre-command", new Value(null, ""));
                propPreCommand.setEditable(true);
                metadata.addProperty(propPreCommand);
            }
            prop = metadata.getProperty("post-command");
            if (prop == null) {
                Property propPostCommand = new Property(
                        "post-command", new Value(null, ""));
                propPostCommand.setEditable(true);
                metadata.addProperty(propPostCommand);
            }
        }


        // Runs before the merge so outputs carry their renamed types and configurator updates.
        updateOutput(docSpec);

        // strict decides whether one template that cannot be loaded fails the whole load.
        syncDocumentSpecification(docSpec, configPath, strict);

        utils.cleanup();

        return docSpec;
    }

    /**
     * Renames the PDF output types and lets the output configurators update
     * each output of the document specification.
     * 
     * @param docSpec
     *            the document specification
     */
    private void updateOutput(RPEDocumentSpecification docSpec) {
        // renaming of PDF type
        RPEOutput newPDF = null;
        RPEOutput legacyPDF = null;
        for (RPEOutput output : docSpec.getRuntime().getOutputs()) {
            Property propOutputType = output.getProperty("type");
            String outputType = PropertyUtils.getPropertyRawValue(
                    propOutputType, "");
            if (outputType.equals(OUTPUT_TYPE_NEW_PDF)) {
                newPDF = output;
            } else if (outputType.equals(OUTPUT_TYPE_PDF)) {
                legacyPDF = output;
            }
        }

        if (newPDF != null && legacyPDF != null) {
            // Renamed outputs are expected to have type and driver properties; their values are
            // replaced, not added.
            Property propOutputType = newPDF.getProperty("type");
            propOutputType.setValue(new Value(null, OUTPUT_TYPE_PDF));
            Property propOutputDriver = newPDF.getProperty("driver");
            propOutputDriver.setValue(new Value(null, OUTPUT_DRIVER_PDF));

            propOutputType = legacyPDF.getProperty("type");
            propOutputType.setValue(new Value(null, OUTPUT_TYPE_LEGACY_PDF));
            propOutputDriver = legacyPDF.getProperty("driver");
            propOutputDriver.setValue(new Value(null, OUTPUT_DRIVER_LEGACY_PDF));
        } else if (newPDF != null && legacyPDF == null) {
            Property propOutputType = newPDF.getProperty("type");
            propOutputType.setValue(new Value(null, OUTPUT_TYPE_PDF));
            Property propOutputDriver = newPDF.getProperty("driver");
            propOutputDriver.setValue(new Value(null, OUTPUT_DRIVER_PDF));
        }

        // update output
        OutputConfiguratorManager outputManager = OutputConfiguratorManager
                .getInstance(docSpec.getConfig());
        for (RPEOutput output : docSpec.getRuntime().getOutputs()) {
            Property propOutputType = output.getProperty("type");
            String outputType = PropertyUtils.getPropertyRawValue(
                    propOutputType, "");
            IOutputConfigurator outputConfigurator = outputManager
                    .getConfigurator(outputType);
            if (outputConfigurator != null) {
                outputConfigurator.update(output, docSpec.getConfig());
            }
        }

    }

    /**
     * Loads the document specification using the configuration at the given
     * path and the document specification at the given path.
     * 
     * @param configPath
     *            the path to the configuration file
     * @param docSpecPath
     *            the path to the document specification
     * @return the document specification
     * @throws RPEException
     */
    public RPEDocumentSpecification load(String configPath, String docSpecPath)
            throws RPEException {
        // Non-strict form, as used when unpacking a plain specification file.
        return this.load(configPath, docSpecPath, false);
    }

    /**
     * Loads the document specification at the given path using the configuration
     * at the given configuration path without synchronizing them with each other.
     * 
     * 
     * @param configPath the path to the configuration file
     * @param docSpecPath the path to the document specification
     * @return the document specification without synchronization
     * @throws RPEException
     */
    private RPEDocumentSpecification loadNoSynch(String configPath,
            String docSpecPath) throws RPEException {
        // Parses configuration and runtime only, without metadata defaults, output updates or
        // merging, so rebuildDocSpec can rewrite template and stylesheet paths first.
        RPEDocumentSpecification docSpec = new RPEDocumentSpecification();
        CoreUtils utils = new CoreUtils();
        Feature config = utils.loadConfiguration(configPath);
        Feature runtime = utils.loadRuntime(docSpecPath);
        docSpec.setConfig(loadConfigSpecification(config));

        docSpec.setRuntime(loadRuntimeSpecifications(runtime));

        return docSpec;
    }

    /**
     * Maps sections of the configuration tree, addressed by "->" separated tag paths, onto the
     * configuration model. Single sections (Load, Output, Metadata, both Configuration sections)
     * use only the first match; repeating entries (input drivers, validators, output drivers,
     * value and node renderers) use every match.
     */
    private RPEConfiguration loadConfigSpecification(Feature config) {
        String metadataPath = "Config->Metadata";
        String inputDriverPath = "Config->Load->Registered Input Drivers->Input Driver";
        String inputDriverValidatorPath = "Config->Load->Registered Input Drivers->Input Driver Validator";
        String inputDSConfigurationPath = "Config->Load->Configuration";
        String inputPath = "Config->Load";
        String outputDriverPath = "Config->Output->Registered Output Drivers->Output Driver";
        String outputValueRendererPath = "Config->Output->Renderers->Registered Value Renderers->Value Renderer";
        String outputNodeRendererPath = "Config->Output->Renderers->Registered Node Renderers->Node Renderer";
        String outputPath = "Config->Output";
        String outputConfigurationPath = "Config->Output->Configuration";

        RPEConfiguration altairConfig = new RPEConfiguration();
        RPEInputConfig inputConfig = new RPEInputConfig();
        RPEOutputConfig outputConfig = new RPEOutputConfig();

        List<Feature> inputFeatList = FeatureUtils.findFeatures(config,
                inputPath);
        // Properties directly on the Load section become input configuration properties; a missing
        // section leaves none.
        if (inputFeatList.size() > 0) {
            Feature inputFeature = inputFeatList.get(0);
            for (Property prop : inputFeature.getProperties()) {
                inputConfig.addProperty(prop);
            }
        }

        List<Feature> metadataList = FeatureUtils.findFeatures(config,
                metadataPath);
        if (metadataList.size() > 0) {
            Feature metadataFeat = metadataList.get(0);

            // Each child of Metadata becomes a config metadata entry typed by its tag;
            // createMetadataSection reads the build property from the first of these.
            for (Feature metadataFeature : metadataFeat.getFeatures()) {
                String metadataType = metadataFeature.getTag();

                RPEConfigMetadata metadata = new RPEConfigMetadata();
                metadata.setType(metadataType);

                for (Property prop : metadataFeature.getProperties()) {
                    metadata.addProperty(prop);
                }
                altairConfig.addMetadata(metadata);
            }
        }

        List<Feature> inputDriverList = FeatureUtils.findFeatures(config,
                inputDriverPath);
        for (Feature inputDriverFeature : inputDriverList) {
            RPEInputDriver inputDriver = new RPEInputDriver();

            for (Property prop : inputDriverFeature.getProperties()) {
                inputDriver.addProperty(prop);
            }
            inputConfig.addInputDriver(inputDriver);
        }

        List<Feature> inputDriverValidatorList = FeatureUtils.findFeatures(
                config, inputDriverValidatorPath);
        for (Feature inputDriverValidatorFeature : inputDriverValidatorList) {
            RPEInputDriverValidator inputDriverValidator = new RPEInputDriverValidator();

            for (Property prop : inputDriverValidatorFeature.getProperties()) {
                inputDriverValidator.addProperty(prop);
            }
            inputConfig.addInputDriverValidator(inputDriverValidator);
        }

        List<Feature> inputDSConfigurationList = FeatureUtils.findFeatures(
                config, inputDSConfigurationPath);
        if (inputDSConfigurationList.size() > 0) {
            Feature dsConfigurationFeat = inputDSConfigurationList.get(0);
            // Each child of Load->Configuration is one data source type's configuration, typed by
            // its tag; a child tagged "Configurator" becomes its configurator, and with several
            // such children the last one is kept.
            for (Feature dsConfigurationFeature : dsConfigurationFeat
                    .getFeatures()) {
                RPEInputDSConfiguration dsConfiguration = new RPEInputDSConfiguration();
                dsConfiguration.setType(dsConfigurationFeature.getTag());
                for (Property prop : dsConfigurationFeature.getProperties()) {
                    dsConfiguration.addProperty(prop);
                }

                for (Feature feat : dsConfigurationFeature
                        .getFeatures()) {
                    if (feat.getTag().equals("Configurator")) {
                        RPEInputDSConfigurator configurator = new RPEInputDSConfigurator();

                        for (Property prop : feat.getProperties()) {
                            configurator.addProperty(prop);
                        }
                        dsConfiguration.setDSConfigurator(configurator);
                    }
                }
                inputConfig.addDSConfiguration(dsConfiguration);
            }
        }

        List<Feature> outputFeatList = FeatureUtils.findFeatures(config,
                outputPath);
        // Properties directly on the Output section become output configuration properties.
        if (outputFeatList.size() > 0) {
            Feature outputFeature = outputFeatList.get(0);
            for (Property prop : outputFeature.getProperties()) {
                outputConfig.addProperty(prop);
            }
        }

        List<Feature> outputDriverList = FeatureUtils.findFeatures(config,
                outputDriverPath);
        for (Feature outputDriverFeature : outputDriverList) {
            RPEOutputDriver outputDriver = new RPEOutputDriver();

            for (Property prop : outputDriverFeature.getProperties()) {
                outputDriver.addProperty(prop);
            }
            outputConfig.addOutputDriver(outputDriver);
        }

        List<Feature> outputValueRendererList = FeatureUtils.findFeatures(
                config, outputValueRendererPath);
        for (Feature outputValueRendererFeature : outputValueRendererList) {
            RPEOutputValueRenderer outputValueRenderer = new RPEOutputValueRenderer();

            for (Property prop : outputValueRendererFeature.getProperties()) {
                outputValueRenderer.addProperty(prop);
            }
            outputConfig.addValueRenderer(outputValueRenderer);
        }

        List<Feature> outputNodeRendererList = FeatureUtils.findFeatures(config,
                outputNodeRendererPath);
        for (Feature outputNodeRendererFeature : outputNodeRendererList) {
            RPEOutputNodeRenderer outputNodeRenderer = new RPEOutputNodeRenderer();

            for (Property prop : outputNodeRendererFeature.getProperties()) {
                outputNodeRenderer.addProperty(prop);
            }
            outputConfig.addNodeRenderer(outputNodeRenderer);
        }

        List<Feature> outputConfigurationList = FeatureUtils.findFeatures(
                config, outputConfigurationPath);
        // Each child of Output->Configuration is one output type's configuration; these drive
        // createOutputSection, addOutput and the output configurators.
        if (outputConfigurationList.size() > 0) {
            Feature outConfigurationFeat = outputConfigurationList.get(0);
            for (Feature outConfigurationFeature : outConfigurationFeat
                    .getFeatures()) {
                RPEOutputConfiguration outConfiguration = new RPEOutputConfiguration();
                outConfiguration.setType(outConfigurationFeature.getTag());
                for (Property prop : outConfigurationFeature.getProperties()) {
                    outConfiguration.addProperty(prop);
                }
                for (Feature feat : outConfigurationFeature
                        .getFeatures()) {
                    if (feat.getTag().equals("Configurator")) {
                        RPEOutputConfigurator configurator = new RPEOutputConfigurator();

                        for (Property prop : feat.getProperties()) {
                            configurator.addProperty(prop);
                        }
                        outConfiguration.setConfigurator(configurator);
                    }
                }
                outputConfig.addOutputConfiguration(outConfiguration);
            }
        }

        altairConfig.setInputConfig(inputConfig);
        altairConfig.setOutputConfig(outputConfig);

        return altairConfig;
    }

    /**
     * The runtime tree must contain Report->Runtime; without it get(0) throws. Metadata, outputs,
     * logs and templates below it are each optional.
     */
    private RPERuntime loadRuntimeSpecifications(Feature runtimeFeat) {
        RPERuntime runtime = new RPERuntime();

        String searchPath = "Report->Runtime";
        Feature trsRuntime = FeatureUtils.findFeatures(runtimeFeat, searchPath)
                .get(0);

        List<Feature> metadataList = FeatureUtils.findFeatures(trsRuntime,
                "Runtime->Metadata");
        Feature metadataFeat = null;
        // Without a metadata section the runtime metadata is not set, which load checks before
        // adding defaults.
        if (metadataList.size() > 0) {
            metadataFeat = metadataList.get(0);

            RPEMetadata metadata = new RPEMetadata();
            for (Property metadataProp : metadataFeat.getProperties()) {
                metadata.addProperty(metadataProp);
            }
            runtime.setMetadata(metadata);
        }

        List<Feature> trsRuntimeOutputList = FeatureUtils.findFeatures(
                trsRuntime, "Runtime->Output->Target");
        // Each Target under Output becomes one output, keeping the file's order.
        for (Feature outFeat : trsRuntimeOutputList) {
            RPEOutput output = new RPEOutput();

            for (Property outProp : outFeat.getProperties()) {
                output.addProperty(outProp);
            }
            runtime.addOutput(output);
        }

        List<Feature> trsLogList = FeatureUtils.findFeatures(trsRuntime,
                "Runtime->Log->Destination");
        // Each log Destination becomes one logging entry with its properties.
        for (Feature logFeat : trsLogList) {
            RPELogging log = new RPELogging();

            for (Property logProp : logFeat.getProperties()) {
                log.addProperty(logProp);
            }
            runtime.addLog(log);
        }

        List<Feature> trsTemplateList = FeatureUtils.findFeatures(trsRuntime,
                "Runtime->Templates->Template");
        for (Feature templateFeat : trsTemplateList) {
            // Every template entry must have a path property. The path is given to the RPETemplate
            // constructor and skipped when copying the other properties, so it is not added a
            // second time.
            Property templPath = PropertyUtils.findProperty(templateFeat,
                    "path");

            RPETemplate template = new RPETemplate(templPath.getValue()
                    .getRawValue());
            for (Property templProp : templateFeat.getProperties()) {
                if (!templProp.getName().equals("path"))
                    template.addProperty(templProp);
            }

            List<Feature> sourceList = FeatureUtils.findFeatures(templateFeat,
                    "Template->Data sources->Source");
            // Data sources keep their stored properties as read; merging with the template happens
            // later in syncDocumentSpecification.
            for (Feature sourceFeat : sourceList) {
                RPEDataSource dataSource = new RPEDataSource();
                for (Property sourceProp : sourceFeat.getProperties()) {
                    dataSource.addProperty(sourceProp);
                }
                template.addDataSource(dataSource);
            }

            List<Feature> variableList = FeatureUtils.findFeatures(
                    templateFeat, "Template->Template variables->Variable");
            for (Feature variableFeat : variableList) {
                RPEVariable variable = new RPEVariable();
                boolean accessPropertyFound = false;
                for (Property varProp : variableFeat.getProperties()) {
                    if (varProp.getName().equals("access")) {
                        accessPropertyFound = true;
                    }
                    variable.addProperty(varProp);
                }
                // A variable without an access property gets access "external", added after its
                // other properties.
                if (!accessPropertyFound) {
                    Property accessProperty = new Property("access",
                            new Value(null, "external"));
                    variable.addProperty(accessProperty);
                }
                template.addVariable(variable);
            }
            runtime.addTemplate(template);
        }

        return runtime;
    }

    /**
     * Builds default runtime metadata for a new specification: current date and time in the
     * default locale's formats, a fixed client name, host name, build string from configuration,
     * version 1.1, and editable formatting and behaviour settings with defaults.
     */
    private RPEMetadata createMetadataSection(RPEConfiguration configuration)
            throws RPEException {
        RPEMetadata metadata = new RPEMetadata();

        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        DateFormat timeFormat = SimpleDateFormat.getTimeInstance();
        Date date = new Date();
        Property dateProperty = new Property("date", "date", new Value("date",
                dateFormat.format(date)));
        metadata.addProperty(dateProperty);

        Date time = new Date();
        Property timeProperty = new Property("time", "time", new Value("time",
                timeFormat.format(time)));
        metadata.addProperty(timeProperty);

        Property client = new Property("client", new Value(null,
                "Rational Publishing Engine"));
        metadata.addProperty(client);

        // When the local host name cannot be resolved the machine property holds "-".
        String computerName = "-";
        try {
            computerName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // ignore
        }
        Property machine = new Property("machine", new Value(null, computerName));
        metadata.addProperty(machine);

        String buildstr = "";
        // Build is taken from the first configuration metadata entry's build property; with no
        // entries, or no such property, it is empty.
        if (configuration.getMetadataList().size() > 0) {
            Property cfgbuild = configuration
                    .getMetadataList().get(0).getProperty("build");
            if (cfgbuild != null) {
                buildstr = cfgbuild.getValue().getRawValue();
            }
        }

        Property build = new Property("build", new Value(null, buildstr));
        metadata.addProperty(build);

        // Version 1.1 is read-only here and is also rewritten to 1.1 by save.
        Property versionProperty = new Property("version",
                new Value(null, "1.1"));
        versionProperty.setEditable(false);
        metadata.addProperty(versionProperty);

        Property descriptionProperty = new Property("description", new Value(
                null, ""));
        descriptionProperty.setEditable(true);
        metadata.addProperty(descriptionProperty);

        Property dataformat = new Property("data formatting", new Value(null,
                "mixed"));
        dataformat.setEditable(true);
        metadata.addProperty(dataformat);

        // The missing data text default comes from the localized message catalog.
        Property missingdata = new Property("missing data text", new Value(null,
                Messages.getInstance().getMessage("engine.evaluator.not_found")));
        missingdata.setEditable(true);
        metadata.addProperty(missingdata);

        // Patterns use SimpleDateFormat letters: yyyy-MM-dd is a four-digit year, two-digit month
        // and two-digit day joined by hyphens, and HH:mm:ss is a 24-hour clock.
        Property datepattern = new Property("date pattern", new Value(null,
                "yyyy-MM-dd"));
        datepattern.setEditable(true);
        metadata.addProperty(datepattern);

        Property timepattern = new Property("time pattern", new Value(null,
                "HH:mm:ss"));
        timepattern.setEditable(true);
        metadata.addProperty(timepattern);

        Property datetimepattern = new Property("dateTime pattern", new Value(
                null, "yyyy-MM-dd HH:mm:ss"));
        datetimepattern.setEditable(true);
        metadata.addProperty(datetimepattern);

        Property outputLocale = new Property(
                "output locale", new Value(null, ""));
        outputLocale.setEditable(true);
        metadata.addProperty(outputLocale);

        Property imgmaxwidth = new Property(
                "image max width", new Value(null,
                        ""));
        imgmaxwidth.setEditable(true);
        metadata.addProperty(imgmaxwidth);

        Property imgmaxheight = new Property(
                "image max height", new Value(null,
                        ""));
        imgmaxheight.setEditable(true);
        metadata.addProperty(imgmaxheight);

        // Boolean-typed properties here default to "true" for OLE images and "false" for ignoring
        // data source configuration errors.
        Property propOLE = new Property("OLEs as static images", new Value(
                null, "true"));
        propOLE.setEditable(true);
        propOLE.setType("boolean");
        metadata.addProperty(propOLE);

        Property propIgnoreErrors = new Property(
                "ignore data source configuration errors", new Value(null,
                        "false"));
        propIgnoreErrors.setEditable(true);
        propIgnoreErrors.setType("boolean");
        metadata.addProperty(propIgnoreErrors);

        Property propNonUnicodeFonts = new Property(
                "non Unicode fonts", new Value(null, ""));
        propNonUnicodeFonts.setEditable(true);
        metadata.addProperty(propNonUnicodeFonts);

        Property propPreCommand = new Property(
                "pre-command", new Value(null, ""));
        propPreCommand.setEditable(true);
        metadata.addProperty(propPreCommand);

        Property propPostCommand = new Property(
                "post-command", new Value(null, ""));
        propPostCommand.setEditable(true);
        metadata.addProperty(propPostCommand);

        return metadata;
    }

    /**
     * Each template variable becomes a variable with its definition properties plus a required,
     * editable value property whose tag comes from the default value's tag and whose raw value is
     * empty; the default value itself is not copied.
     */
    private List<RPEVariable> createVariablesSection(Template template) {
        List<RPEVariable> variables = new ArrayList<RPEVariable>();
        for (TemplateVariable tvar : template.getVariables()) {
            RPEVariable variable = new RPEVariable();
            for (Property prop : tvar.getDefinition().getProperties()) {
                variable.addProperty(prop);
            }

            Property value = PropertyUtils.makeProperty("value", tvar
                    .getDefaultValue().getTag(), "");
            value.setRequired(true);
            value.setEditable(true);
            variable.addProperty(value);
            variable.setConfigurationMetadata(tvar.getConfigurationMetadata());

            variables.add(variable);
        }
        return variables;
    }

    /**
     * Each template dataset entry becomes a data source with required name (its ID), description,
     * type (its schema type) and an editable driver "eval". The configurator for that type then
     * adds configuration properties and prefills from the dataset entry; a configurator is
     * expected for every type used.
     */
    private List<RPEDataSource> createInputSection(
            RPEConfiguration configuration, Template template) {
        List<RPEDataSource> resultList = new ArrayList<RPEDataSource>();
        for (DataSource ds : template.getDataset()) {
            RPEDataSource dataSource = new RPEDataSource();
            String dataSourceID = ds.getDataSourceID();
            String typename = ds.getModelSchema().getType();

            Property dsName = PropertyUtils.makeProperty("name", null,
                    dataSourceID);
            dsName.setRequired(true);
            dataSource.addProperty(dsName);

            Property dsDesc = PropertyUtils.makeProperty("description", null, ds
                    .getDescription());
            dsDesc.setRequired(true);
            dataSource.addProperty(dsDesc);

            Property dsType = PropertyUtils.makeProperty("type", null,
                    typename);
            dsType.setRequired(true);
            dataSource.addProperty(dsType);

            Property dsDriver = PropertyUtils.makeProperty("driver", null,
                    "eval");
            dsDriver.setRequired(true);
            dsDriver.setEditable(true);
            dataSource.addProperty(dsDriver);

            dataSource.setConfigurationMetadata(ds.getConfigurationMetadata());

            IDataSourceConfigurator configurator = DSConfiguratorManager
                    .getInstance(configuration).getConfigurator(typename);
            // configure runs before prePopulate, so prefilling sees the properties the
            // configurator added.
            configurator.configure(dataSource, configuration);
            configurator.prePopulate(dataSource, ds);

            resultList.add(dataSource);
        }
        return resultList;
    }

    /**
     * One output per configured output type, skipping configurations with no type and those whose
     * beta property is "true"; each gets type and default driver properties, then its
     * configurator's settings.
     */
    private List<RPEOutput> createOutputSection(RPEConfiguration configuration) {
        List<RPEOutput> outputList = new ArrayList<RPEOutput>();

        OutputConfiguratorManager outputManager = OutputConfiguratorManager
                .getInstance(configuration);
        for (RPEOutputConfiguration outputConfig : configuration
                .getOutputConfig().getOutputConfigurations()) {
            String beta = PropertyUtils.getPropertyRawValue(outputConfig
                    .getProperty("beta"), "");
            if ((outputConfig.getType() != null) && (!beta.equals("true"))) {
                String outputType = outputConfig.getType();
                IOutputConfigurator configurator = outputManager
                        .getConfigurator(outputType);

                RPEOutput output = new RPEOutput();
                Property typeProp = new Property("type", new Value(null,
                        outputType));
                output.addProperty(typeProp);

                // The driver may be null when no registered driver has this type, giving a driver
                // property with a null value.
                String driverImpl = getDefaultOutputDriverImpl(configuration,
                        outputType);
                Property driverProp = new Property("driver", new Value(null,
                        driverImpl));
                output.addProperty(driverProp);

                configurator.configure(output, configuration);
                outputList.add(output);
            }
        }
        return outputList;
    }

    /**
     * Walks the registered output drivers of the given type, remembering each match and stopping
     * at one marked default "true". Example: PDF drivers X, Y (default), Z give Y; with no default
     * they give Z, the last match. Returns that driver's name, or null with no match.
     */
    private String getDefaultOutputDriverImpl(RPEConfiguration configuration,
            String type) {
        RPEOutputDriver defDriver = null;
        for (RPEOutputDriver driver : configuration.getOutputConfig()
                .getOutputDrivers()) {
            Property propType = driver.getProperty("type");
            if (propType != null
                    && propType.getValue().getRawValue().equals(type)) {
                defDriver = driver;

                Property propDefault = driver.getProperty("default");
                if (propDefault != null
                        && propDefault.getValue().getRawValue().equals("true")) {
                    break;
                }
            }
        }

        if (defDriver == null)
            return null;

        Property driverImpl = defDriver.getProperty("name");
        return driverImpl.getValue().getRawValue();
    }

    /**
     * Saves the given document specification to the given file name.
     * 
     * @param docSpec
     *            the document specification
     * @param fileName
     *            the filename to save to
     * @throws RPEException
     */
    public void save(RPEDocumentSpecification docSpec, String fileName)
            throws RPEException {
        // The writer visits the whole specification and writes it to fileName. Before writing, the
        // runtime metadata's version is set to 1.1 on the caller's object; the runtime and its
        // metadata must not be null.
        DocumentSpecificationVisitor visitor = new DocumentSpecificationWriter(
                fileName);

        Property version = docSpec.getRuntime().getMetadata().getProperty(
                "version");
        if (version != null) {
            version.setValue(new Value("", "1.1"));
        }
        docSpec.accept(visitor);
    }

    /**
     * Creates and returns a feature object that represents the configuration
     * section of a data source of the given type using the configuration from
     * the given configuration file.
     * 
     * @param configPath
     *            the path to the configuration file
     * @param type
     *            the data source type
     * @return the feature object containing the data source configuration
     * @throws RPEException
     */
    public Feature getConfigurationForDatasource(String configPath, String type)
            throws RPEException {
        // Builds only the configuration, then runs the type's configurator on an empty data source
        // so the result holds just the properties that configurator adds.
        RPEDocumentSpecification docSpec = new RPEDocumentSpecification();
        CoreUtils utils = new CoreUtils();
        Feature config = utils.loadConfiguration(configPath);
        docSpec.setConfig(loadConfigSpecification(config));

        // dummy data source created to get the configuration
        RPEConfiguration configuration = docSpec.getConfig();
        RPEDataSource ds = new RPEDataSource();
        IDataSourceConfigurator configurator = DSConfiguratorManager
                .getInstance(configuration).getConfigurator(type);
        configurator.configure(ds, configuration);

        return ds.makeFeature("");
    }

    /**
     * Creates a document specification with required templates from a pre
     * defined default document specification file.
     * 
     * @param defFile
     *            the path to the definition file.
     * @return the document specification
     * @throws RPEException
     */
    public RPEDocumentSpecification makeDocSpec(String defFile)
            throws RPEException {
        // Uses the application's configuration file.
        String configFile = AppUtils.getConfigFileURI().toString();
        return makeDocSpec(defFile, configFile);
    }

    /**
     * Creates a document specification with required templates from a pre
     * defined default document specification file.
     * 
     * @param defFile
     *            the path to the definition file.
     * @param configFile
     *            the path to the configuration file.
     * @return the document specification
     * @throws RPEException
     */
    RPEDocumentSpecification makeDocSpec(String defFile, String configFile)
            throws RPEException {
        // Parses the definition file first, builds a configuration-only specification, loads the
        // listed templates in order without credentials, and lets the parser configure every data
        // source of every template.
        DefFileParser parser = new DefFileParser(defFile);
        parser.parse();

        RPEDocumentSpecification docSpec = create(configFile);

        for (String tmplPath : parser.getTemplates()) {
            RPETemplate template = loadTemplate(configFile, tmplPath);
            docSpec.getRuntime().addTemplate(template);
        }
        for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
            for (RPEDataSource ds : template.getDataSources()) {
                parser.configureDataSource(ds);
            }
        }

        // When the definition gives a non-empty specification path, its parent folders are created
        // and the result is saved there; an empty path means nothing is written.
        if (parser.getDocSpecPath().length() != 0) {
            String path = parser.getDocSpecPath();
            FileUtils.createFileParent(path);
            this.save(docSpec, new File(path).toURI().toString());
        }

        return docSpec;
    }

    /**
     * Adds an output target to the document specification. In the newly added
     * output target, property values are set with their default values. The
     * user can modify property values to suit his/her requirements.
     * 
     * @param docspec the document specification
     * @param type the type of the output
     * @param driver the name of the driver or {@code null} to use the first
     *            driver registered for the given type
     * @throws RPEException
     */
    public void addOutput(RPEDocumentSpecification docspec, String type,
            String driver) throws RPEException {
        // Adds one output with required type and driver properties, followed by copies of the
        // properties of every output configuration with the same type, keeping their editable,
        // visible, required and type flags.
        RPEOutput output = new RPEOutput();
        Property propOutputType = PropertyUtils.makeProperty("type", "", type);
        propOutputType.setRequired(true);
        output.addProperty(propOutputType);

        // With no driver given, the first registered driver of this type is used, with no
        // preference for one marked default, unlike getDefaultOutputDriverImpl. No match throws
        // before the output is added.
        if (driver == null) {
            for (RPEOutputDriver rpedriver : docspec.getConfig()
                    .getOutputConfig().getOutputDrivers()) {
                Property proptype = rpedriver.getProperty("type");
                if (PropertyUtils.getPropertyRawValue(proptype, "").equals(type)) {
                    Property propname = rpedriver.getProperty("name");
                    driver = PropertyUtils.getPropertyRawValue(propname, "");
                    break;
                }
            }

            if (driver == null) {
                throw new RPEException(
                        "No matching output driver found for the specified output type");
            }
        }

        // The output is placed in the runtime list before its remaining properties are added; the
        // list holds the same object, so later additions still show.
        docspec.getRuntime().getOutputs().add(output);
        Property propOutputDriver = PropertyUtils
                .makeProperty("driver", "", driver);
        propOutputDriver.setRequired(true);
        output.addProperty(propOutputDriver);

        for (RPEOutputConfiguration outConfiguration : docspec.getConfig()
                .getOutputConfig().getOutputConfigurations()) {
            // When several configurations share the type, all of their properties are copied in
            // configuration order.
            if (outConfiguration.getType().equals(type)) {
                for (String propName : outConfiguration.getProperties()) {
                    Property confProp = outConfiguration.getProperty(propName);
                    Property newProperty = PropertyUtils.makeProperty(confProp
                            .getName(), "", confProp.getValue().getRawValue());
                    newProperty.setEditable(confProp.isEditable());
                    newProperty.setVisible(confProp.isVisible());
                    newProperty.setRequired(confProp.isRequired());
                    newProperty.setType(confProp.getType());
                    output.addProperty(newProperty);
                }
            }
        }
    }

}
