/*
 * Renders a FreeMarker template into text and delivers it as an in-memory file object, passing the
 * through ports' objects along. doWork reads the template from the template input port when that
 * port is connected, otherwise from the repository entry parameter, decoding with the operator's
 * encoding setting. The model holds the process macros when use_macros is set, then the
 * placeholder list, and the rendered text is encoded with the same charset. The run fails with a
 * user error unless the license check passes.
 */
package com.elnoza.operator.template;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.io.Encoding;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.tika.io.IOUtils;

public class ApplyTemplateOperator extends LicensedOperator {

    public static final String PARAMETER_TEMPLATE  = "template_entry";
    /**
     * Boolean parameter to make all process macros available in the template
     */
    public static final String PARAMETER_USE_MACROS = "use_macros";
    /**
     * List parameter defining custom placeholders for the template
     */
    public static final String PARAMETER_PLACEHOLDER = "placeholder_definition";
    /**
     * Optional template source; when connected it takes precedence over the repository entry
     * parameter.
     */
    private InputPort          templateInputPort     = getInputPorts().createPort("template", FileObject.class);
    private OutputPort         fileObjectOutputPort  = getOutputPorts().createPort("file object");
    /**
     * Java runs field initializers after super(description) and before the constructor body, so
     * this extender exists when its rule is added there.
     */
    private OneToOneExtender   throughExtender       = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();

    public ApplyTemplateOperator(OperatorDescription description) {
        super(description);

        // Declares a FileObject on the output so downstream metadata is known before execution.
        getTransformer().addGenerationRule(fileObjectOutputPort, FileObject.class);
        getTransformer().addRule(throughExtender.makePassThroughRule());

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // The license check comes first, so an unlicensed run reads no template.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        // VERSION_2_3_30 pins FreeMarker's compatibility level, so template behaviour does not
        // follow the library default.
        Configuration templateConfig = new Configuration(Configuration.VERSION_2_3_30);

        try {
            Template template = null;
            if (templateInputPort.isConnected()) {
                FileObject fileObject = templateInputPort.getData(FileObject.class);
                try (InputStream templateStream = fileObject.openStream()) {
                    // The whole stream is read into a string with the encoding parameter's
                    // charset, then parsed; try-with-resources closes the stream even if parsing
                    // fails.
                    template = new Template("custom", new StringReader(IOUtils.toString(templateStream, Encoding.getEncoding(this).name())),
                                    templateConfig);
                }
            } else {

                RepositoryLocation location = new RepositoryLocation(getParameterAsString(PARAMETER_TEMPLATE));
                Entry entry = location.locateEntry();

                // Any other entry type is rejected, and so is a null entry, since instanceof is
                // false for null.
                if (!(entry instanceof BlobEntry)) {
                    throw new UserError(this, "needs_to_be_blob_entry");
                }
                BlobEntry blobEntry = (BlobEntry) entry;
                try (InputStream blobStream = blobEntry.openInputStream()) {
                    template = new Template("custom",
                                    new StringReader(IOUtils.toString(blobStream, Encoding.getEncoding(this).name())), templateConfig);
                }
            }
            // Every model value is a string; macros go in first and placeholders after, so a
            // placeholder named like a macro overrides it.
            HashMap<String, String> model = new HashMap<>();
            if (getParameterAsBoolean(PARAMETER_USE_MACROS)) {
                Iterator<String> macroNames = getProcess().getMacroHandler().getDefinedMacroNames();
                while (macroNames.hasNext()) {
                    String macroName = macroNames.next();
                    model.put(macroName, getProcess().getMacroHandler().getMacro(macroName));
                }
            }
            // Each list row is a name/value pair: index 0 the name, index 1 the value.
            for (String[] pair : getParameterList(PARAMETER_PLACEHOLDER)) {
                model.put(pair[0], pair[1]);
            }
            try {
                StringWriter stringWriter = new StringWriter();
                template.process(model, stringWriter);
                // Pass-through runs only after rendering succeeded, so a template error delivers
                // nothing on the through outputs.
                throughExtender.passDataThrough();
                // Encodes with the same charset used to read the template.
                fileObjectOutputPort.deliver(new BufferedFileObject(stringWriter.toString().getBytes(Encoding.getEncoding(this))));
            } catch (IOException e) {
                throw new OperatorException("Could not store template in memory.", e);
            } catch (TemplateException e) {
                throw new OperatorException("Template contains errors: " + e.getMessage(), e);
            }

        } catch (RepositoryException e) {
            // Repository failures while locating or opening the entry become a user error.
            throw new UserError(this, "illegal repository entry");
        } catch (IOException e) {
            throw new OperatorException("Could not load template entry from repository.", e);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeRepositoryLocation(PARAMETER_TEMPLATE, "The blob entry containing a template file.", true);
        // Ties the entry parameter to the template port's connection state, since a connected port
        // replaces the entry.
        type.registerDependencyCondition(new PortConnectedCondition(this, new PortProvider() {

            @Override
            public Port getPort() {
                return templateInputPort;
            }
        }, true, false));
        types.add(type);
        types.add(new ParameterTypeBoolean(PARAMETER_USE_MACROS, "If checked, all macros can be accessed in the template.", true));
        types.add(new ParameterTypeList(PARAMETER_PLACEHOLDER, "A list of custom placeholders that can be used within the template.",
                        new ParameterTypeString("Placeholder", "The name of the placeholder."), new ParameterTypeString("Value", "The value of the placeholder")));

        types.addAll(Encoding.getParameterTypes(this));
        // Clears the expert flag on every type, inherited and encoding types included, so none is
        // marked expert.
        types.forEach(typeI -> typeI.setExpert(false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }
}
