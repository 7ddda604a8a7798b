/*
 * Binds one FPGA register field to a row of labels and a hex text field. The value and the default
 * are shown with as many hex digits as the field's bit width needs. When the field loses focus its
 * text is validated, and the model is updated only when registerField.validateValue accepts the
 * number. setFrom32Bit loads a new value from a whole register word and redraws the text.
 */
package bratatix.wp.view;

import java.nio.ByteBuffer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.fpga.FPGARegisterField;

public class FPGARegisterFieldController {
	@FXML private Label labelName;
	@FXML private Label labelMsb;
	@FXML private Label labelLsb;
	@FXML private TextField inputValue;
	@FXML private Label labelDefault;
	@FXML private Label labelWrite;
	@FXML private Label labelDescription;
	
	private FPGARegisterField registerField;
	
	public FPGARegisterFieldController(FPGARegisterField registerField) {
		this.registerField = registerField;
	}
	
	public void initialize() {		
		labelName.setText(registerField.getName());
		labelLsb.setText(Integer.toString(registerField.getLsb()));
		labelMsb.setText(Integer.toString(registerField.getMsb()));
		inputValue.setText(getTextForValue(registerField.getValue()));
		inputValue.setEditable(registerField.isWritable());
		inputValue.setDisable(!registerField.isWritable());
		labelDefault.setText(getTextForValue(registerField.getDefaultValue()));
		String writeText = registerField.isWritable() ? "R/W" : "R";
		labelWrite.setText(writeText);
		labelDescription.setText(registerField.getDescription());
		
		// Validate the value when the user leaves the text field
		inputValue.focusedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override
		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
		        if (!newPropertyValue) {
		        	validateInput(true);
		        }
		    }
		});
	}
	
	private String getTextForValue(int value) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(value);
		String hex = DatatypeConverter.printHexBinary(buffer.array());    	    	
	    // The digit count is the bit width rounded up to whole nibbles. For msb 11 and lsb 4, the
	    // width is 8 and (8+3)>>2 gives 2, so the last 2 of the 8 hex characters are shown.
	    int charForBytes = (registerField.getMsb() - registerField.getLsb() + 1 + 3) >> 2;
	    return hex.substring(hex.length()-charForBytes, hex.length());
	}
	
	public boolean validateInput(boolean save) {
		boolean valid = false;		
		int intValue = 0;
		String valueStr = inputValue.getText();
		
		// Text of 1 to 8 hex characters is left-padded with zeros to 8, for example "1F" becomes
		// "0000001F", which parses to 31. Empty or longer text is invalid without parsing.
		if (valueStr.length() > 0 && valueStr.length() <= 8) {
			if (valueStr.length() < 8) {
				valueStr = new String(new char[8 - valueStr.length()]).replace("\0", "0") + valueStr;
			}
		
			try {
				intValue = Integer.parseUnsignedInt(valueStr, 16);
				valid = registerField.validateValue(intValue);
				
				if (valid && save) {
					registerField.setValue(intValue);
				} 
			} catch (Exception e) {
				valid = false;
			}
		}
		
		// The error state is set or cleared on every call, so a corrected value removes the
		// highlight.
		setFieldWithError(!valid);
		
		return valid;
	}
	
	private void setFieldWithError(boolean error) {
		// Toggles the "error" CSS pseudo-class, which a stylesheet can style as :error.
		PseudoClass errorClass = PseudoClass.getPseudoClass("error");
		inputValue.pseudoClassStateChanged(errorClass, error);
	}

	/**
	 * Read-only fields keep their current model value. In both cases the error mark is cleared and
	 * the text is rebuilt from the model.
	 */
	public void setFrom32Bit(int value) {
		if (registerField.isWritable()) {
			registerField.setFrom32Bit(value);
		} 	
		
		setFieldWithError(false);
		inputValue.setText(getTextForValue(registerField.getValue()));
	}	
}
