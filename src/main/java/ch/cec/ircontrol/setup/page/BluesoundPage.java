/*
 * Page definition that ties a layout page to one Bluesound system, chosen by its gateway id. The
 * setup form edits the id, and getPageXml builds the page markup by reading a predefined XML
 * template and putting the id into it. The id reaches systemName from a stored node in loadFromXml
 * or from the text field in onConfirm, and populate copies it back into the field. Because of
 * this, bind must run before populate, onConfirm or isInputValid, since all of them use
 * systemInput.
 */
package ch.cec.ircontrol.setup.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

public class BluesoundPage extends PageObject {

    /**
     * Gateway id of the chosen system; stays null until loadFromXml finds a system attribute or
     * onConfirm runs.
     */
    private String systemName;
    /**
     * Created by bind; every method that reads or writes it depends on bind having run first.
     */
    private EditText systemInput;
    private SetupMode editState;

    @Override
    public String getPageXml(PageController pageController) {

        // If the template file is missing, no error is raised and content stays empty, so the
        // method returns an empty string.
        String file = PageController.resolveFile("int/page/Bluesound.xml");
        String content = "";
        File xmlFile = new File(file);
        if (xmlFile.exists()) {
            try {
                FileInputStream in = new FileInputStream(xmlFile);
                // Reads the file in 1024-byte chunks and decodes each chunk with the platform
                // default charset before appending it; read returns -1 at end of stream.
                while (true) {
                    byte[] buffer = new byte[1024];
                    int len = in.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    content += new String(buffer, 0, len);
                }
                in.close();

            } catch (Exception ex) {
                // On any read failure the error is logged and null is returned, so no partial
                // content is used.
                Log.logErrorWithCause("Error while reading predefined page file " + xmlFile.getPath(), LogCategory.FILESYSTEM, ex);
                return null;
            }
        }

        // Replaces every literal [bluesoundsystem] placeholder with the system id; the brackets
        // are escaped because replaceAll takes a regular expression.
        content = content.replaceAll("\\[bluesoundsystem\\]", systemName);

        return content;
    }

    @Override
    public String toXml(String tab) {
        // Writes the id as a nested system element, with the line ending in \n\r like the other
        // XML writers here.
        String xml = tab + "<system>" + systemName + "</system>\n\r";

        return xml;
    }

    @Override
    public void onConfirm() {
        // Takes the field text as the new id without trimming; an empty value is rejected
        // separately by isInputValid.
        this.systemName = systemInput.getText().toString();
    }

    @Override
    public void bind(FormBuilder formBuilder) {
        formBuilder.addLabel("Bluesound System");
        systemInput = formBuilder.addEditText(FormBuilder.FieldType.text);
        formBuilder.setFieldBackground(systemInput, true);

        // The button opens a picker that lists the BluesoundSystem gateways. Confirming writes the
        // chosen gateway's id only into the text field; systemName changes later, in onConfirm.
        formBuilder.addImageButton().setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();
                ValuePickerDialog picker = new ValuePickerDialog(activity, "Select Bluesound System", DisplayScaler.scaleValue(350),
                        DisplayScaler.scaleValue(250)) {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        // The cast to Gateway holds because the items added below come from
                        // getGatewaysByClass.
                        Gateway gateway = (Gateway) getSelectedValue();
                        systemInput.setText(gateway.getGatewayId());
                    }
                };

                picker.showDialog();

                picker.addItems(ControlRegistry.getInstance().getGatewaysByClass(BluesoundSystem.class));
            }
        });

        formBuilder.newRow();
        formBuilder.newRow();

        formBuilder.addLabel("You can not have any other controls on your layout with this option.", DisplayScaler.scaleValue(13), LayoutParams.WRAP_CONTENT);
        formBuilder.newRow();
        formBuilder.addLabel("All your controls on your layout page will be deleted!", DisplayScaler.scaleValue(13), LayoutParams.WRAP_CONTENT);
        formBuilder.newRow();
    }

    @Override
    public void loadFromXml(Node node) {
        // Only an attribute named system is read; if it is absent, systemName keeps its previous
        // value.
        if (XmlUtils.hasAttribute(node, "system", String.class)) {
            this.systemName = XmlUtils.getAttribute(node, "system");
        }
    }

    @Override
    public void populate() {
        systemInput.setText(this.systemName);

    }

    @Override
    public boolean isInputValid() {
        // Valid means the field holds at least one character, so text made only of spaces also
        // passes.
        return systemInput.getText().length() > 0;
    }

    public String getSystemName() {
        return this.systemName;
    }


    @Override
    public SetupMode getEditState() {
        return editState;
    }

    @Override
    public Object getModel() {
        // The page object itself is the model the form edits.
        return this;
    }

    @Override
    public void setEditState(SetupMode setupMode) {
        this.editState = setupMode;
    }

}
